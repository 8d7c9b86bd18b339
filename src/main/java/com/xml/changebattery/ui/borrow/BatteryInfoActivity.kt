/*
 * Drives one station session for the code string passed in the intent as "result": the server's
 * scan-info reply decides which step of a borrow (1500), swap (1501) or return (1502) operation
 * the screen shows, and what the single confirm button does next. The button's tag carries that
 * choice: "0" submits, "1" cancels and "2" closes. opeFlag and roamCost hold the values the next
 * submit sends. After a submit succeeds, a Handler re-queries scan info every five seconds, and
 * each reply redraws the screen until a finished status removes the queued poll. All requests
 * share one CompositeDisposable, which onDestroy disposes along with the pending poll.
 */
package com.xml.changebattery.ui.borrow

import android.os.Bundle
import android.os.Handler
import android.view.View
import com.alibaba.fastjson.JSONObject
import com.xml.changebattery.R
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.ScanWorkerInfoBean
import com.xml.changebattery.ui.pop.TipsDialog
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_battery_info.*

class BatteryInfoActivity : BaseActivity() {

    // Created with the no-argument constructor, so it posts to the looper of the thread that
    // builds the activity. Every start, restart and stop of polling goes through this one
    // instance.
    private val handler = Handler()
    // Collects each request's Disposable in onSubscribe so onDestroy can cut all of them at once;
    // a disposed request no longer delivers its reply to the observer, so it can neither touch
    // views nor re-queue the poll.
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery_info)
        // The intent must carry "result". It is kept in the field because every later poll and
        // every submit reuses it.
        result = intent.getStringExtra("result")!!
        // This first query only draws the initial state and does not start polling on success.
        // Polling begins only after a submit succeeds, a cancel is rejected or a query errors.
        userScanWorkerInfo(result)
        btn_change_confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The tag is a String set by the scan-info or cancel replies. A value matching
                // none of "0", "1" and "2" leaves the tap without effect.
                val tag: Any? = btn_change_confirm.tag
                // "0" submits with whatever opeFlag the last reply stored, so one button serves
                // both borrow confirm (1500) and swap confirm (1501).
                if ("0" == tag) {
                    //确认
                    userBorrowPower()
                } else if ("1" == tag) {
                    //取消
                    userCancelBorrowPower()
                } else if ("2" == tag) {
                    //返回
                    finish()
                }
            }
        })

        // The return button switches the operation to 1502 and reuses the same submit. If that
        // submit fails, userBorrowPower puts opeFlag back to "1501". Example: after a 1501/status
        // 0 reply opeFlag is "1501"; a tap here sends "1502", and an error reply restores "1501".
        btn_backbattery.setOnClickListener {
            //归还电池
            opeFlag = "1502"
            userBorrowPower()
        }
    }

    private fun userCancelBorrowPower() {
        // Cancels by the order number shown in tvNumber_new. Every reply branch that sets the tag
        // to "1" also fills that view with orderId, so the cancel sends the order that the latest
        // such reply put there.
        HttpUtils.handleObservable(BatteryApi.instance().userCancelBorrowPower(tvNumber_new.text.toString())).subscribe(object : Observer<HttpResult<Any>> {
            override fun onError(e: Throwable) {
                // A transport error only shows a toast. Polling is neither stopped nor restarted
                // here, so a poll that is already queued keeps running.
                ToastUtil.show(this@BatteryInfoActivity, "网络错误")
            }

            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(t: HttpResult<Any>) {
                when (t.errorCode) {
                    Constants.HTTP_RESPONSE_SUC -> {
                        // The queued poll is removed first so no further scan-info query starts
                        // from it. The button then becomes a close button with tag "2", and the
                        // return option is hidden.
                        handler.removeCallbacks(runnable) //提交成功，关闭轮询
                        btn_change_confirm.text = "返回"
                        btn_change_confirm.tag = "2"
                        ly_backbattery.visibility = View.GONE

                        ToastUtil.show(this@BatteryInfoActivity, t.message)
                    }
                    else -> {
                        ToastUtil.show(this@BatteryInfoActivity, t.message)
                        // A rejected cancel posts the runnable with no delay, so scan info is
                        // fetched at once and then every five seconds, letting the screen follow
                        // whatever state the server kept.
                        handler.postDelayed(runnable, 0) //继续轮询扫码信息
                    }
                }
            }

            override fun onComplete() {
            }
        })
    }

    private fun userBorrowPower() {
        // Sends the code string, the current opeFlag and roamCost. roamCost is set only by 1501
        // and 1502 replies, so a 1500 submit made before any such reply sends an empty string.
        HttpUtils.handleObservable(BatteryApi.instance().userBorrowPower(result, opeFlag, roamCost)).subscribe(object : Observer<HttpResult<JSONObject>> {
            override fun onError(e: Throwable) {
                ToastUtil.show(this@BatteryInfoActivity, "网络错误")
                // A failed return attempt falls back to the swap flag, so the main button's next
                // submit is a swap and not another return; any other flag is left as it is.
                if ("1502" == opeFlag) {
                    opeFlag = "1501"
                }
            }

            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(t: HttpResult<JSONObject>) {
                when (t.errorCode) {
                    Constants.HTTP_RESPONSE_SUC -> {
                        // A successful submit starts polling at once. The resulting state arrives
                        // through later scan-info replies, which userScanWorkerInfo handles.
                        handler.postDelayed(runnable, 0) //提交成功，开始轮询
                    }
                    else -> {
                        ToastUtil.show(this@BatteryInfoActivity, t.message)
                        // Same fallback as in onError, here for a reply that carries an error
                        // code.
                        if ("1502" == opeFlag) {
                            opeFlag = "1501"
                        }
                    }
                }
            }

            override fun onComplete() {
            }
        })
    }

    // Operation code sent by userBorrowPower. It is empty until a reply sets it: "1500" comes from
    // the 1500/status 0 branch, "1501" from the 1501 or 1502 status 0 branches, and "1502" from
    // the return button.
    var opeFlag = ""
    // Taken from 1501 and 1502 replies and sent back unchanged with the next submit.
    var roamCost = ""
    // The intent's code string; the runnable passes this field to every poll.
    var result = ""
    private fun userScanWorkerInfo(result: String) {
        HttpUtils.handleObservable(BatteryApi.instance().userScanWorkerInfo(result)).subscribe(object : Observer<HttpResult<ScanWorkerInfoBean?>> {
            override fun onError(e: Throwable) {
                // An error schedules the runnable five seconds later, so even a failed first query
                // leads into polling.
                handler.postDelayed(runnable, 5000)
            }

            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(httpResult: HttpResult<ScanWorkerInfoBean?>) {
                // Only a success code with data reaches this table. The reply's own opeFlag picks
                // the operation and its status picks the step: "0" shows a confirm button, "1" a
                // cancel button, and "2" a close button, with polling stopped. Some steps also
                // require a particular userPowerFlag. Any combination not matched changes nothing,
                // and polling continues.
                if (httpResult.errorCode == Constants.HTTP_RESPONSE_SUC && httpResult.data != null) {
                    when (httpResult.data!!.opeFlag) {
                        "1500" -> when (httpResult.data!!.status) {
                            "0" -> if ("0" == httpResult.data!!.userPowerFlag) {
                                // A borrow can be confirmed only while userPowerFlag is "0".
                                // opeFlag copies the reply's "1500" so the next submit is a
                                // borrow.
                                btn_change_confirm.text = "确认借电"
                                btn_change_confirm.tag = "0"
                                opeFlag = httpResult.data!!.opeFlag!!
                                tvBatteryModelNum_new.text = httpResult.data!!.powerSpec
                                tvBorrowStationName_new.text = httpResult.data!!.storeName
                            }
                            "1" -> if ("0" == httpResult.data!!.userPowerFlag) {
                                // The cancel state shows the order number, which
                                // userCancelBorrowPower later reads back from tvNumber_new.
                                btn_change_confirm.text = "取消借电"
                                btn_change_confirm.tag = "1"
                                tvTips.visibility = View.VISIBLE
                                fl_OddNumbers.visibility = View.VISIBLE
                                tvNumber_new.text = httpResult.data!!.orderId
                                tvBatteryModelNum_new.text = httpResult.data!!.powerSpec
                                tvBorrowStationName_new.text = httpResult.data!!.storeName
                            }
                            "2" -> if ("1" == httpResult.data!!.userPowerFlag) {
                                // Borrow finished, with userPowerFlag now "1". The button only
                                // closes the screen, and the poll is removed so the result stays
                                // as drawn.
                                btn_change_confirm.text = "返回"
                                btn_change_confirm.tag = "2"
                                tvTips.visibility = View.GONE
                                fl_OddNumbers.visibility = View.VISIBLE
                                ly_backbattery.visibility = View.GONE
                                fl_BorryTime.visibility = View.VISIBLE
                                img_status_new.visibility = View.VISIBLE
                                tvNumber_new.text = httpResult.data!!.orderId
                                tvBorryTimeNum_new.text = httpResult.data!!.endTime
                                tvBatteryModelNum_new.text = httpResult.data!!.powerSpec
                                tvBorrowStationName_new.text = httpResult.data!!.storeName
                                ToastUtil.show(this@BatteryInfoActivity, "恭喜您已经借电成功，\n快去使用吧~")
                                handler.removeCallbacks(runnable) //借电成功，关闭轮询
                            }
                            else -> {
                            }
                        }
                        "1501" -> when (httpResult.data!!.status) {
                            "0" -> if ("1" == httpResult.data!!.userPowerFlag) {
                                // Swap confirm requires userPowerFlag "1". This branch and
                                // 1502/status 0 are the only ones that show ly_backbattery, and
                                // the only 1501 and 1502 steps that set opeFlag to "1501".
                                // roamCost is stored here for the submit.
                                btn_change_confirm.text = "确认换电"
                                btn_change_confirm.tag = "0"
                                fl_BorryTime.visibility = View.VISIBLE
                                tvBorryTimeNum_new.text = httpResult.data!!.endTime
                                fl_OddNumbers.visibility = View.VISIBLE
                                tvNumber_new.text = httpResult.data!!.orderId
                                img_status_new.visibility = View.VISIBLE
                                opeFlag = "1501"
                                ly_backbattery.visibility = View.VISIBLE
                                roamCost = httpResult.data!!.roamCost!!
                                tvBatteryModelNum_new.text = httpResult.data!!.powerSpec
                                tvBorrowStationName_new.text = httpResult.data!!.storeName
                            }
                            "1" -> {
                                // Swap submitted: no userPowerFlag check is made, and opeFlag and
                                // roamCost keep their earlier values.
                                fl_BorryTime.visibility = View.VISIBLE
                                tvBorryTimeNum_new.text = httpResult.data!!.endTime
                                fl_OddNumbers.visibility = View.VISIBLE
                                tvNumber_new.text = httpResult.data!!.orderId
                                showTile.visibility = View.VISIBLE
                                tvTips.visibility = View.VISIBLE
                                btn_change_confirm.text = "取消换电"
                                btn_change_confirm.tag = "1"

                                tvBatteryModelNum_new.text = httpResult.data!!.powerSpec
                                tvBorrowStationName_new.text = httpResult.data!!.storeName
                            }
                            "2" -> {
                                // Swap finished: the old battery's order, borrow and return
                                // details fill layout_oldBatteryInfo beside the new ones, and the
                                // poll is removed.
                                btn_change_confirm.text = "返回"
                                btn_change_confirm.tag = "2"
                                showTile.visibility = View.GONE
                                tvTips.visibility = View.GONE
                                fl_BorryTime.visibility = View.VISIBLE
                                tvBorryTimeNum_new.text = httpResult.data!!.endTime
                                fl_OddNumbers.visibility = View.VISIBLE
                                tvNumber_new.text = httpResult.data!!.orderId
                                img_status_old.background = resources.getDrawable(R.drawable.icon_complete)
                                layout_oldBatteryInfo.visibility = View.VISIBLE
                                tvnew.visibility = View.VISIBLE
                                tvNumber_old.text = httpResult.data!!.orderId_old
                                tvBatteryModelNum_old.text = httpResult.data!!.powerSpec_old
                                tvBorrowStationName_old.text = httpResult.data!!.borrowStoreName_old
                                tvBorryTimeNum_old.text = httpResult.data!!.borrowEndTime_old
                                tvBackStationName_old.text = httpResult.data!!.returnStoreName_old
                                tvBackTimeNum_old.text = httpResult.data!!.returnEndTime_old
                                tvNumber_old.text = httpResult.data!!.orderId_old
                                roamCost = httpResult.data!!.roamCost!!
                                tvBatteryModelNum_new.text = httpResult.data!!.powerSpec
                                tvBorrowStationName_new.text = httpResult.data!!.storeName
                                ly_backbattery.visibility = View.GONE
                                handler.removeCallbacks(runnable) //换电成功，关闭轮询
                            }
                        }
                        "1502" -> when (httpResult.data!!.status) {
                            "0" -> if ("1" == httpResult.data!!.userPowerFlag) {
                                // Sets exactly the same swap-confirm state as 1501/status 0,
                                // including opeFlag "1501". After a return submit, the main button
                                // therefore confirms a swap again and the return button stays
                                // available.
                                fl_OddNumbers.visibility = View.VISIBLE
                                tvNumber_new.text = httpResult.data!!.orderId
                                btn_change_confirm.text = "确认换电"
                                btn_change_confirm.tag = "0"
                                fl_BorryTime.visibility = View.VISIBLE
                                tvBorryTimeNum_new.text = httpResult.data!!.endTime
                                img_status_new.visibility = View.VISIBLE
                                opeFlag = "1501"
                                ly_backbattery.visibility = View.VISIBLE
                                roamCost = httpResult.data!!.roamCost!!

                                tvBatteryModelNum_new.text = httpResult.data!!.powerSpec
                                tvBorrowStationName_new.text = httpResult.data!!.storeName
                            }
                            "1" -> {
                                // Return submitted: the return button is hidden while the return
                                // is pending, and tag "1" routes the main button to
                                // userCancelBorrowPower.
                                tvTips.visibility = View.VISIBLE
                                btn_change_confirm.text = "取消还电"
                                btn_change_confirm.tag = "1"
                                roamCost = httpResult.data!!.roamCost!!
                                fl_BorryTime.visibility = View.VISIBLE
                                tvBorryTimeNum_new.text = httpResult.data!!.endTime
                                ly_backbattery.visibility = View.GONE
                                fl_OddNumbers.visibility = View.VISIBLE
                                tvNumber_new.text = httpResult.data!!.orderId

                                tvBatteryModelNum_new.text = httpResult.data!!.powerSpec
                                tvBorrowStationName_new.text = httpResult.data!!.storeName
                            }
                            "2" -> {
                                // Return finished: borrow time comes from borrowEndTime, not
                                // endTime, and return station and time come from returnStoreName
                                // and returnEndTime. The poll is then removed.
                                fl_BackStation.visibility = View.VISIBLE
                                fl_BackTime.visibility = View.VISIBLE
                                fl_BorryTime.visibility = View.VISIBLE
                                tvBorryTimeNum_new.text = httpResult.data!!.borrowEndTime
                                fl_OddNumbers.visibility = View.VISIBLE
                                tvNumber_new.text = httpResult.data!!.orderId
                                tvBackStationName_new.text = httpResult.data!!.returnStoreName
                                tvBackTimeNum_new.text = httpResult.data!!.returnEndTime
                                btn_change_confirm.text = "返回"
                                btn_change_confirm.tag = "2"
                                ly_backbattery.visibility = View.GONE
                                img_status_new.visibility = View.VISIBLE
                                img_status_new.background = resources.getDrawable(R.drawable.icon_complete)
                                ToastUtil.show(this@BatteryInfoActivity, "电池归还成功，\n欢迎您下次借用")
                                tvTips.visibility = View.GONE

                                tvBatteryModelNum_new.text = httpResult.data!!.powerSpec
                                tvBorrowStationName_new.text = httpResult.data!!.storeName
                                handler.removeCallbacks(runnable) //还电成功，关闭轮询
                            }
                        }
                        else -> {
                        }
                    }
                } else {
                    // With HTTP_ONFAILURE and data, data.flag picks one of seven fixed messages,
                    // and a flag outside "0" to "6" shows nothing. Any other failure shows the
                    // server's message under flag "7". Polling, if running, goes on in both cases.
                    if (httpResult.errorCode == Constants.HTTP_ONFAILURE && httpResult.data != null) {
                        when (httpResult.data!!.flag) {
                            "0" -> showTipsDialog("", "请先完成实名认证", "我知道了", httpResult.data!!.flag!!)
                            "1" -> showTipsDialog("", "请先完成缴纳押金", "我知道了", httpResult.data!!.flag!!)
                            "2" -> showTipsDialog("", "无效二维码", "我知道了", httpResult.data!!.flag!!)
                            "3" -> showTipsDialog("", "请支付完成未支付的账单", "我知道了", httpResult.data!!.flag!!)
                            "4" -> showTipsDialog("", "暂无生效中的月卡", "我知道了", httpResult.data!!.flag!!)
                            "5" -> showTipsDialog("", "如需借电，请先激活月卡", "我知道了", httpResult.data!!.flag!!)
                            "6" -> showTipsDialog("特别提醒", "本换电站为漫游合作站,仅提供换电服务", "我知道了", httpResult.data!!.flag!!)
                        }
                    } else {
                        showTipsDialog("", httpResult.message!!, "我知道了", "7")
                    }
                }
            }

            override fun onComplete() {
            }
        })
    }

    // The texts reach the TipsDialog as arguments under "title", "content" and "btnText". flag
    // only decides what the dialog's button does.
    private fun showTipsDialog(title: String, content: String, btnText: String, flag: String) {
        var tipsDialog = TipsDialog()
        var bundle = Bundle()
        bundle.putString("title", title)
        bundle.putString("content", content)
        bundle.putString("btnText", btnText)
        tipsDialog.arguments = bundle
        tipsDialog.chooseCallBack(object : TipsDialog.ChooseCallBack {
            override fun choose() {
                // Flags "0" to "7" dismiss the dialog and finish the activity. Every call in this
                // class passes one of these, so each dialog shown here ends the screen; any other
                // flag would leave the dialog open.
                when (flag) {
                    "0", "1", "2", "3", "4", "5", "6", "7" -> {
                        tipsDialog.dismiss()
                        finish()
                    }
                }
            }
        })
        tipsDialog.show(supportFragmentManager, "TipsDialog")
    }

    override fun onDestroy() {
        super.onDestroy()
        // This drops the queued poll and disposes the requests in flight, whose replies would queue
        // another, so no further scan-info requests start after the activity is gone.
        handler.removeCallbacks(runnable)
        disposables.dispose()
    }

    // 每5秒轮询一次扫码信息
    var runnable: Runnable = object : Runnable {
        override fun run() {
            userScanWorkerInfo(result)
            // Posting `this` re-queues the same object held in runnable, which is why
            // removeCallbacks(runnable) elsewhere stops the chain. Each run sends a query and
            // schedules the next one five seconds later, whatever that query returns.
            handler.postDelayed(this, 5000)
        }
    }
}
