/*
 * Shows the user's coupons as a paged list, fetched from BatteryApi and displayed in a ListView
 * through CouponListAdapter. The page number in start is shared by pull-to-refresh, load-more,
 * onResume and the adapter's upDataUi callback. Load-more advances it and the others reset it to
 * 1, and each then calls queryUserCouponList. onNext reads start to decide whether to replace the
 * list or append to it. onError undoes a load-more step, and both onComplete and onError close the
 * loading dialog and the pull indicators.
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
import com.xml.changebattery.http.bean.CouponBean
import com.xml.changebattery.ui.main.adapter.CouponListAdapter
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 电子优惠券
 */
class ElectronicCouponActivity : BaseActivity(), CouponListAdapter.ActivityUpData {


    /**
     * Stays null until the first page-1 reply builds it. The append branch in onNext can only be
     * reached once start exceeds 1, and onLoadMore raises start only after this exists.
     */
    var couponListAdapter: CouponListAdapter? = null
    /**
     * One-based page index, sent as a string with each request; a value of 1 makes onNext replace
     * the whole list instead of appending.
     */
    var start = 1
    /**
     * Number of coupons asked for per page; never changed here.
     */
    var pagesize = 10
    /**
     * The latest coupon request, disposed in onDestroy so no reply reaches a destroyed screen.
     */
    var disposable: Disposable? = null

    /**
     * 初始化布局资源
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_electronic_coupon)
        //改变状态栏的颜色
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        findViewById<SmartRefreshLayout>(R.id.smart_refresh).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Incremented before the request, so it asks for the next page, e.g. 1 becomes 2;
                // onError steps it back. Until a first page has built the adapter, page 1 is asked
                // again.
                if (couponListAdapter != null) start++
                queryUserCouponList()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                start = 1
                queryUserCouponList()
            }

        })

    }

    override fun onResume() {
        super.onResume()
        // This also covers the first load, since onCreate does not query. Like a refresh, it
        // reloads from page 1, so returning to the screen replaces the list.
        start = 1
        queryUserCouponList()
    }

    /**
     * Shows the loading dialog before the request; onComplete or onError dismisses it. Each call
     * replaces the stored disposable with the new subscription.
     */
    private fun queryUserCouponList() {
        showLoading()
        HttpUtils.handleObservable(
                BatteryApi.instance().queryUserCouponList(start.toString(), pagesize.toString())
        ).subscribe(
                object : Observer<HttpResult<List<CouponBean>>> {
                    override fun onComplete() {
                        dismissLoading()
                        findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishRefresh()
                        findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishLoadMore()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: HttpResult<List<CouponBean>>) {
                        // On the first page-1 reply the adapter is built from the data, and this
                        // activity is registered as its ActivityUpData callback. Later page-1
                        // replies clear and refill list_adapter in place so the ListView keeps the
                        // same adapter.
                        if (start == 1) {
                            if (couponListAdapter == null) {
                                couponListAdapter = CouponListAdapter(this@ElectronicCouponActivity, t.data!!)
                                couponListAdapter!!.upDataAdapter(this@ElectronicCouponActivity)
                                findViewById<ListView>(R.id.couponList).adapter = couponListAdapter
                            } else {
                                couponListAdapter!!.list_adapter?.clear()
                                couponListAdapter!!.list_adapter?.addAll(t.data!!)
                                couponListAdapter!!.notifyDataSetChanged()
                            }
                            // The empty placeholder is decided only by page-1 replies; an empty
                            // later page leaves it as it was.
                            findViewById<LinearLayout>(R.id.noDataLayout).visibility = if (t.data!!.isEmpty()) View.VISIBLE else View.GONE
                        } else {
                            // Later pages are appended to the existing rows, e.g. page 2 adds up
                            // to 10 more coupons after the first 10.
                            couponListAdapter!!.list_adapter?.addAll(t.data!!)
                            couponListAdapter!!.notifyDataSetChanged()
                        }
                    }

                    override fun onError(e: Throwable) {
                        // A failed load-more leaves the page it asked for to be asked again.
                        if (start > 1) start--
                        dismissLoading()
                        findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishRefresh()
                        findViewById<SmartRefreshLayout>(R.id.smart_refresh).finishLoadMore()
                    }

                }
        )
    }

    /**
     * Called back by CouponListAdapter through the ActivityUpData interface registered in onNext;
     * reloads the list from page 1.
     */
    override fun upDataUi() {
        start = 1
        queryUserCouponList()
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }
}
