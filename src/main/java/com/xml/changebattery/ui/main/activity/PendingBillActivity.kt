/*
 * Lists bills awaiting payment, reloading them from BatteryApi every time the screen resumes. A
 * single ArrayList is handed to PendingBillAdapter in onCreate and later refilled in place, so the
 * adapter needs only notifyDataSetChanged rather than a new list. A loading indicator brackets
 * each request, and the latest subscription is disposed in onDestroy.
 */
package com.xml.changebattery.ui.main.activity

import android.os.Bundle
import android.view.View

import com.xml.changebattery.R
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.PayBillBean
import com.xml.changebattery.ui.main.adapter.PendingBillAdapter
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_pending_bill.*

class PendingBillActivity : BaseActivity() {

    var pendingBillAdapter: PendingBillAdapter? = null
    // Backing list shared with the adapter. It is cleared and refilled, never replaced.
    var list_adapter: ArrayList<PayBillBean>? = ArrayList()
    // Holds only the latest request, since each reload from onResume overwrites it.
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pending_bill)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        pendingBillAdapter = PendingBillAdapter(this,list_adapter)
        bill_list.adapter = pendingBillAdapter
    }

    // Runs on first display and on every return to this screen, so the list reflects changes made
    // elsewhere.
    override fun onResume() {
        super.onResume()
        waitPayBillList()
    }

    private fun waitPayBillList() {
        showLoading()
        HttpUtils.handleObservable(BatteryApi.instance().waitPayBillList()).subscribe(object :Observer<HttpResult<List<PayBillBean>>>{
            // Loading is dismissed on completion or on error, whichever ends the stream.
            override fun onComplete() {
                dismissLoading()
            }

            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(t: HttpResult<List<PayBillBean>>) {
                // A failed reply or null data leaves the current list and the empty-state view
                // unchanged.
                if (t.errorCode == Constants.HTTP_RESPONSE_SUC && t.data != null) {
                    if (t.data!!.size != 0){
                        list_adapter!!.clear()
                        list_adapter!!.addAll(t.data!!)
                        pendingBillAdapter!!.notifyDataSetChanged()

                        noDataLayout.visibility = View.GONE
                    }else{
                        list_adapter!!.clear()
                        list_adapter!!.addAll(t.data!!)
                        pendingBillAdapter!!.notifyDataSetChanged()

                        noDataLayout.visibility = View.VISIBLE
                    }
                }
            }

            override fun onError(e: Throwable) {
                dismissLoading()
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }
}
