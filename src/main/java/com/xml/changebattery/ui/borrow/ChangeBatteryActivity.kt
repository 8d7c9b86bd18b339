/*
 * Battery-swap screen that polls the server and updates its views as the swap status changes.
 * queryStatus subscribes through HttpUtils.handleObservable, so replies are handled on the main
 * thread. Status "1" shows a tip dialog once, "2" changes the tip text and closes that dialog, and
 * "3" reveals the result views and a return button. The handler and the latest Disposable are
 * shared between the polling callbacks and onDestroy, which clears both. The back key does
 * nothing, so this file calls finish only from the return button shown at status "3".
 */
package com.xml.changebattery.ui.borrow

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.google.gson.internal.LinkedTreeMap
import com.xml.changebattery.R
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.ui.pop.TipsDialog
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class ChangeBatteryActivity : BaseActivity() {



    /**
     * Stays null until the first status "1". After that it remains non-null even when dismissed,
     * so a later "1" does not open the dialog again.
     */
    private var tipsDialog : TipsDialog? = null
    /**
     * Only the latest subscription is kept. A new query starts only after the previous one has
     * delivered a reply or an error.
     */
    private var disposable : Disposable? = null
    val handler : Handler

    init {
        // The no-argument Handler binds to the Looper of the constructing thread, the main thread
        // for an activity. The delayed polls therefore run there.
        handler = Handler()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_battery)

        // Starts the polling loop. Each reply or error schedules the next query 5000 ms later,
        // until status "3" or until the activity is destroyed.
        queryStatus()
    }


    /**
     * Not calling super stops the default back navigation.
     */
    override fun onBackPressed() {
        // 禁止回退
    }


    fun queryStatus(){
        HttpUtils.handleObservable(BatteryApi.instance().queryChangeStatus()).subscribe(object : Observer<HttpResult<Any>> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(t: HttpResult<Any>) {
                // Only errorCode 100 with a JSON object as data is parsed. Anything else retries
                // after 5 s.
                if(t.errorCode == Constants.HTTP_RESPONSE_SUC && t.data != null){
                    // Gson turns a JSON object into a LinkedTreeMap when the target type is Any. A
                    // JSON array or string takes the else branch.
                    if(t.data is LinkedTreeMap<*, *>){
                        val dataMap = t.data as LinkedTreeMap<*, *>
                        // This is a string comparison. A numeric status such as 1 comes back from
                        // Gson as the Double 1.0, matches no branch, and falls to the final retry.
                        if("1" == dataMap["status"]){
                            if(tipsDialog == null){
                                tipsDialog = TipsDialog()
                                val args = Bundle()
                                args.putString("content","将电池插入电池舱的电源上，\n并关闭电池舱门")
                                args.putString("btnText","知道了")
                                tipsDialog?.arguments = args
                                tipsDialog?.show(supportFragmentManager,"tipsDialog")
                            }
                            // The dialog does not stop polling; the loop keeps waiting for status
                            // "2".
                            handler.postDelayed(Runnable {

                                queryStatus()
                            },5000L)
                        }else if("2" == dataMap["status"]){
                            findViewById<TextView>(R.id.txt_change_changeTip).text = "请去取02号柜中电池，并关闭舱门"
                            if(tipsDialog != null){
                                // Dismissing happens only while the dialog is showing, so repeated
                                // "2" replies are harmless.
                                if(tipsDialog?.dialog != null && tipsDialog?.dialog!!.isShowing){
                                    tipsDialog?.dismiss()
                                }
                            }
                            handler.postDelayed(Runnable {
                                queryStatus()
                            },5000L)
                        }else if("3" == dataMap["status"]){
                            // This branch posts no further query, so polling ends here.
                            findViewById<TextView>(R.id.txt_change_newTitle).visibility = View.VISIBLE
                            findViewById<FrameLayout>(R.id.layout_change_newLayout).visibility = View.VISIBLE
                            findViewById<Button>(R.id.btn_change_return).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.txt_change_sucTip).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.txt_change_changeTip).visibility = View.GONE
                            findViewById<Button>(R.id.btn_change_return).setOnClickListener {
                                finish()
                            }
                        }else{
                            // Any other status string keeps polling.
                            handler.postDelayed(Runnable {
                                queryStatus()
                            },5000L)
                        }
                    }else{
                        handler.postDelayed(Runnable {
                            queryStatus()
                        },5000L)
                    }
                }else{
                    // Covers an error code or null data.
                    handler.postDelayed(Runnable {
                        queryStatus()
                    },5000L)
                }

            }

            override fun onError(e: Throwable) {
                // Failures retry on the same 5 s cycle with no limit.
                handler.postDelayed(Runnable {
                    queryStatus()
                },5000L)
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the queued poll and the query in flight, so polling ends with the activity.
        handler.removeCallbacksAndMessages(null)
        // Without this, a reply arriving after destroy would post a new query and restart the loop
        // on a finished activity.
        disposable?.dispose()
    }

}
