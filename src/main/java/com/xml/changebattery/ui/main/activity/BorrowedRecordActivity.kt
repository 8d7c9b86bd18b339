/*
 * Lists the user's borrowing orders page by page in a ListView. onCreate loads page 1, then the
 * refresh layout drives queryUserOrderList: refresh resets start to 1 and load-more advances it.
 * Each request sends start and pageSize, and the reply either replaces the adapter's list (page 1)
 * or appends to it. start is the state shared by the listener, the reply handler and the error
 * path, which rolls it back. Both finish calls run on error and on completion, so the refresh
 * layout's spinners stop either way.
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
import com.xml.changebattery.http.bean.OrderListBean
import com.xml.changebattery.ui.main.adapter.BorrowedRecordAdapter
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class BorrowedRecordActivity : BaseActivity() {
    /**
     * Page number counted from 1; refresh resets it to 1 and each load-more adds one (taken back
     * if it fails), and it is sent with pageSize as strings.
     */
    var start = 1
    var pageSize = 10
    /**
     * Null until the first page-1 reply builds it; onLoadMore checks it so page 1 is not skipped,
     * and onNext checks it to choose between creating and refilling the adapter.
     */
    var borrowedRecordAdapter: BorrowedRecordAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_borrowed_record)
        XStatusBarHelper.tintStatusBar(this@BorrowedRecordActivity, getColorFromId(R.color.black), 0f)
        queryUserOrderList()
        findViewById<SmartRefreshLayout>(R.id.smart_refresh).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {


            override fun onLoadMore(refreshLayout: RefreshLayout) {//加载更多
                // Until a first page has built the adapter, page 1 is asked again.
                if (borrowedRecordAdapter != null) start += 1
                queryUserOrderList()
            }


            override fun onRefresh(refreshLayout: RefreshLayout) {//刷新

                start = 1

                queryUserOrderList()

            }

        })
    }

    /**
     * onNext reads start when the reply arrives, not when the request was sent, to choose between
     * replacing and appending.
     */
    private fun queryUserOrderList() {
        showLoading()
        HttpUtils.handleObservable(BatteryApi.instance().queryUserOrderList(start.toString(), pageSize.toString()))
            .subscribe(object : Observer<HttpResult<List<OrderListBean.DataBean>>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(t: HttpResult<List<OrderListBean.DataBean>>) {
                    // Page 1 replaces the list: after pages 1 to 3 (30 rows), a refresh leaves
                    // only the 10 rows of the new page 1.
                    if (start == 1) {
                        if (borrowedRecordAdapter == null) {
                            borrowedRecordAdapter = BorrowedRecordAdapter(this@BorrowedRecordActivity, t.data!!)
                            val orderListview = findViewById<ListView>(R.id.orderList)
                            orderListview.adapter = borrowedRecordAdapter

                        } else {
                            borrowedRecordAdapter!!.list_adapter?.clear()
                            borrowedRecordAdapter!!.list_adapter?.addAll(t.data!!)
                            borrowedRecordAdapter!!.notifyDataSetChanged()
                        }
                        // The empty view is set only from page 1; an empty later page leaves it
                        // unchanged.
                        findViewById<LinearLayout>(R.id.noDataLayout).visibility = if (t.data!!.size == 0) View.VISIBLE else View.GONE
                    } else {
                        borrowedRecordAdapter!!.list_adapter?.addAll(t.data!!)
                        borrowedRecordAdapter!!.notifyDataSetChanged()
                    }

                }

                override fun onError(e: Throwable) {
                    // After pages 1 and 2, load-more sets start to 3; if that fails, start returns
                    // to 2, so the next load-more asks for page 3 again.
                    if (start > 1) start -= 1
                    dismissLoading()
                    findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishLoadMore()
                }

                override fun onComplete() {
                    dismissLoading()
                    findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishLoadMore()
                }

            })
    }
}
