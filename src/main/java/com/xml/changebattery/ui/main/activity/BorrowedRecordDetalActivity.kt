/*
 * Shows one order's details, taking orderId and orderStatus from the starting intent's extras.
 * onCreate starts the detail request, then sets the status icon from orderStatus alone, so the
 * icon does not wait for the reply. When the reply comes, onNext fills the fixed text fields and
 * shows each optional row (borrow time, return station, return time) only when its value is
 * non-null. The subscription is kept in disposable so onDestroy can cancel it.
 */
package com.xml.changebattery.ui.main.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.xml.changebattery.R
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.BorrowedRecordDetalBean
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class BorrowedRecordDetalActivity : BaseActivity() {
    /**
     * Set once in onCreate from the "orderId" extra and sent as the only argument of the detail
     * query.
     */
    var orderId = ""
    var orderStatus = ""
    /**
     * The detail request, disposed in onDestroy so no reply reaches a destroyed screen.
     */
    var disposable: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_borrowed_record_detal)
        XStatusBarHelper.tintStatusBar(this@BorrowedRecordDetalActivity, getColorFromId(R.color.black), 0f)
        // Both extras are read before queryUserOrderDetail runs, since the request uses orderId.
        orderId = intent.getStringExtra("orderId")
        orderStatus = intent.getStringExtra("orderStatus")
        queryUserOrderDetail()
        // Status "1301" shows the icon with its layout background, "1302" shows it with
        // icon_complete as its background, and any other value hides it.
        if ("1301" ==orderStatus){
            findViewById<ImageView>(R.id.img_status_new) .visibility=View.VISIBLE
        }else if ("1302"==orderStatus){
            findViewById<ImageView>(R.id.img_status_new) .visibility=View.VISIBLE
            findViewById<ImageView>(R.id.img_status_new).background=resources.getDrawable(R.drawable.icon_complete)
        }else{
            findViewById<ImageView>(R.id.img_status_new) .visibility=View.GONE
        }
    }


    private fun queryUserOrderDetail() {
        HttpUtils.handleObservable(BatteryApi.instance().queryUserOrderDetail(orderId))
            .subscribe(object : Observer<HttpResult<BorrowedRecordDetalBean>> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: HttpResult<BorrowedRecordDetalBean>) {
                    findViewById<TextView>(R.id.tvBatteryModelNum_new).text = t.data!!.powerSpec
                    findViewById<TextView>(R.id.tvBorrowStationName_new).text = t.data!!.borrowStoreName
                    findViewById<TextView>(R.id.tvNumber_new).text = t.data!!.orderId
                    // Optional rows are only ever made visible here, never hidden, so a null field
                    // leaves its row as the layout defined it.
                    if (t.data!!.borrowTime != null) {
                        findViewById<FrameLayout>(R.id.fl_BorryTime).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvBorryTimeNum_new).text = t.data!!.borrowTime
                    }
                    if (t.data!!.returnStoreName != null) {
                        findViewById<FrameLayout>(R.id.fl_BackStation).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvBackStationName_new).text = t.data!!.returnStoreName
                    }
                    if (t.data!!.returnTime != null) {
                        findViewById<FrameLayout>(R.id.fl_BackTime).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvBackTimeNum_new).text = t.data!!.returnTime
                    }
                }

                // On error nothing is filled in, so only the status icon reflects the order, and a
                // toast tells of the failure.
                override fun onError(e: Throwable) {
                    ToastUtil.show(this@BorrowedRecordDetalActivity, "网络错误")
                }

                override fun onComplete() {

                }

            })
    }

    override fun onDestroy() {
        // The safe call skips dispose when onSubscribe never ran and disposable is still null.
        disposable?.dispose()
        super.onDestroy()
    }
}
