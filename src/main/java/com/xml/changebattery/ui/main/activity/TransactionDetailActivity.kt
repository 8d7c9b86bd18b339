/*
 * Shows transaction records in a paged list with pull-to-refresh, load-more and a filter panel.
 * onCreate binds the adapter, starts the first load and wires the refresh layout and filter
 * buttons, and every path ends in queryMyTransactionList. That method sends the shared page, size
 * and type fields. On a response it replaces the adapter's data when page is 1 and appends to it
 * otherwise. Callers must set page, and type for filters, before calling it, because both the
 * request and the response handling read those fields.
 */
package com.xml.changebattery.ui.main.activity

import android.os.Bundle
import android.view.View
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.xml.changebattery.R
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.TransactionBean
import com.xml.changebattery.ui.main.adapter.TransactionDetailAdapter
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_transaction_detail.*

class TransactionDetailActivity : BaseActivity() {
    // One-based page number shared by the request and onNext. Refresh and the filter buttons reset
    // it to 1, load-more increments it, and onError never lets it drop below 1.
    var page : Int? = 1
    // Page size sent with every request; nothing here changes it.
    var size : Int? = 10
    // Filter sent as type. It stays empty until a filter button sets one of "0" through "4", and
    // later refreshes and load-mores keep the last choice.
    var type : String = ""
    var adapter : TransactionDetailAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_detail)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        adapter = TransactionDetailAdapter(this)
        messageList.adapter = adapter
        queryMyTransactionList()
        smart_refresh.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                // The page is advanced before the request is made, and onNext reads it again when
                // the response arrives. A later page is therefore appended and not swapped in; a
                // failed one is stepped back in onError.
                page = page!!+1
                queryMyTransactionList()
            }
            override fun onRefresh(refreshlayout: RefreshLayout) {
                page = 1
                queryMyTransactionList()
            }
        })
        btn_all.setOnClickListener{
            if(ly_popview.visibility == View.VISIBLE){
                ly_popview.visibility = View.GONE
            }
            // The type string picks the filter sent to queryMyTransactionList. Each filter button
            // sets its own type and label, closes the panel and reloads the list from page 1.
            type = "0"
            tv_all.text = "全部"
            page = 1
            queryMyTransactionList()
        }
        // Tapping the label area only opens the panel; it closes again when one of the filter
        // buttons is picked.
        popview.setOnClickListener{
            if(ly_popview.visibility == View.GONE){
                ly_popview.visibility = View.VISIBLE
            }
        }
        btn_monthcard.setOnClickListener{
            if(ly_popview.visibility == View.VISIBLE){
                ly_popview.visibility = View.GONE
            }
            type = "1"
            tv_all.text = "月卡明细"
            page = 1
            queryMyTransactionList()
        }
        btn_cash.setOnClickListener{
            if(ly_popview.visibility == View.VISIBLE){
                ly_popview.visibility = View.GONE
            }
            type = "2"
            tv_all.text = "押金明细"
            page = 1
            queryMyTransactionList()
        }
        btn_change.setOnClickListener{
            if(ly_popview.visibility == View.VISIBLE){
                ly_popview.visibility = View.GONE
            }
            type = "3"
            tv_all.text = "使用费"
            page = 1
            queryMyTransactionList()
        }
        btn_belate.setOnClickListener{
            if(ly_popview.visibility == View.VISIBLE){
                ly_popview.visibility = View.GONE
            }
            type = "4"
            tv_all.text = "滞纳金"
            page = 1
            queryMyTransactionList()
        }
    }

    private fun queryMyTransactionList(){
        showLoading()
        HttpUtils.handleObservable(BatteryApi.instance().queryMyTransactionList(page.toString(),size.toString(),type)).subscribe(object : Observer<HttpResult<List<TransactionBean>>>{
            // onComplete and onError both stop the loading dialog and both refresh indicators,
            // since a stream ends in only one of them. Without this the header or footer would
            // keep spinning.
            override fun onComplete() {
                dismissLoading()
                smart_refresh.finishRefresh()
                smart_refresh.finishLoadMore()
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: HttpResult<List<TransactionBean>>) {
                // the first page replaces the list, later pages are appended
                if(page != null && page == 1){
                    adapter!!.setData(t.data!! as ArrayList<TransactionBean>)
                    adapter!!.notifyDataSetChanged()
                    // The empty-state view is updated only for page 1, so an empty later page
                    // leaves it hidden and adds no rows.
                    noDataLay.visibility = if((t.data!!.size == 0) )View.VISIBLE else View.GONE
                }else{
                    adapter!!.addData(t.data!! as ArrayList<TransactionBean>)
                    adapter!!.notifyDataSetChanged()
                }
            }

            override fun onError(e: Throwable) {
                // Undoes the load-more step. If the request for page 3 fails, page goes back to 2,
                // so the next load-more asks for 3 again. A failure on page 1 leaves it at 1.
                if (page!! > 1) page = page!! - 1
                dismissLoading()
                smart_refresh.finishRefresh()
                smart_refresh.finishLoadMore()
            }
        })
    }
}
