/*
 * Shows the user's messages as a paged list. The adapter is created and attached in onCreate and
 * the first page is requested immediately. Pull-to-refresh resets page to 1 and load-more
 * increments it, and both then call queryUserMessage. A page-1 reply replaces the adapter's data
 * with setData and sets the no-data layout; any later page is appended with addData. onComplete
 * and onError both dismiss the loading dialog and stop the pull indicators.
 */
package com.xml.changebattery.ui.main.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.xml.changebattery.R
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.MessgeBean
import com.xml.changebattery.ui.main.adapter.MessageListAdapter
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class MeaasgeActivity : BaseActivity() {

    var adapter: MessageListAdapter?=null
    /**
     * Declared nullable but only ever assigned numbers. It is sent as a string, and onLoadMore and
     * onError unwrap it with !! to step it up or down.
     */
    var page:Int?=1
    /**
     * Page size sent with each request; never changed here.
     */
    var size:Int?=10
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meaasge)
        //改变状态栏的颜色
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        // Built before the first query, so both branches of onNext can dereference it without a
        // null check.
        adapter= MessageListAdapter(this)
        findViewById<ListView>(R.id.messageList).adapter=adapter
        // The only load on entering the screen; unlike a resume-driven reload, later visits keep
        // the loaded list until the user pulls to refresh.
        queryUserMessage()
        findViewById<SmartRefreshLayout>(R.id.smart_refresh).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Incremented before the request so it fetches the next page; onError steps it
                // back.
                page=page!!+1
                queryUserMessage()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                page=1
                queryUserMessage()
            }

        })
    }

    private fun queryUserMessage() {
        showLoading()
        HttpUtils.handleObservable(
                BatteryApi.instance().queryUserMessage(page.toString(), size.toString())
        ).subscribe(object :Observer<HttpResult<MessgeBean>>{
            override fun onComplete() {
                dismissLoading()
                findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishLoadMore()
            }

            override fun onNext(t: HttpResult<MessgeBean>) {
                if (page==1){
                    // The as cast requires the parsed messageList to be an ArrayList at runtime.
                    // Page 1 replaces all rows, and only this branch updates the empty-list
                    // placeholder.
                    adapter!!.setData(t.data!!.messageList as ArrayList<MessgeBean.MessageListBean>)
                    adapter!!.notifyDataSetChanged()
                    findViewById<LinearLayout>(R.id.noDataLayout).visibility = if (t.data!!.messageList.isEmpty()) View.VISIBLE else View.GONE
                }else{
                    // Later pages add their messages after the rows already shown, e.g. page 2
                    // adds up to 10 more.
                    adapter!!.addData(t.data!!.messageList as ArrayList<MessgeBean.MessageListBean>)
                    adapter!!.notifyDataSetChanged()
                }
            }

            override fun onSubscribe(d: Disposable) {

            }

            // Mirrors onComplete so the loading dialog and pull indicators are dismissed on
            // failure too; a failed load-more leaves its page to be asked again.
            override fun onError(e: Throwable) {
                if (page!! > 1) page = page!! - 1
                dismissLoading()
                findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishLoadMore()
            }

        })
    }

}
