/*
 * Shows one card's details, fetched by the id passed in the starting intent, and lets the user
 * begin a refund. onCreate stores cardId first, because both queryMyCardDetail and queryRefundInfo
 * send it to BatteryApi. The detail query fills the labels and decides whether the refund button
 * or the tips text is visible. Tapping that button runs queryRefundInfo, whose reply either routes
 * to the refund account screen or opens a tips dialog.
 */
package com.xml.changebattery.ui.main.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSONObject
import com.xml.changebattery.R
import com.xml.changebattery.RouteCons
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.MonthCardDetalBean
import com.xml.changebattery.ui.pop.TipsDialog
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activiyt_month_card_detal.*

//cardStatus 卡面状态
//1800 未激活
//1801 已激活
//1802 已失效
//1803 退卡中
//1804 已退卡
class MonthCardDetalActivity : BaseActivity() {

    // Empty until onCreate copies the intent extra. Both requests read it, and it is passed on to
    // the refund screen.
    var cardId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activiyt_month_card_detal)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        // Must run before queryMyCardDetail, which sends cardId in its request.
        cardId = intent.getStringExtra("cardId")
        queryMyCardDetail()
        // queryMyCardDetail makes btnBack visible when refundFlag is "1". A tap asks the server
        // for refund terms rather than leaving the screen.
        btnBack.setOnClickListener {
            queryRefundInfo()
        }
    }

    private fun queryRefundInfo() {
        HttpUtils.handleObservable(BatteryApi.instance().queryRefundInfo("0",cardId)).subscribe(object :Observer<HttpResult<JSONObject>>{
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: HttpResult<JSONObject>) {
                if (t.errorCode == Constants.HTTP_RESPONSE_SUC) {
                    // On success, data is taken as non-null. The three text fields are read up
                    // front because both routing branches forward them.
                    val refundCost = t.data!!.getString("refundCost")
                    val message1 = t.data!!.getString("message1")
                    val message2 = t.data!!.getString("message2")
                    val flag = t.data!!.getString("flag")
                    // flag picks the outcome: "1" or "2" shows the server message in a dialog,
                    // while "0" and any other value open the refund account screen with the same
                    // extras and flag 2.
                    when(flag){
                        "0" -> {
                                ARouter.getInstance().build(RouteCons.REFUNDACCOUNT)
                                    .withString("refundCost", refundCost)
                                    .withString("message1", message1)
                                    .withString("message2", message2)
                                    .withString("cardId", cardId)
                                    .withInt("flag", 2)
                                    .navigation()
                        }
                            "1","2" -> {
                                val dialog = TipsDialog()
                                val bundle = Bundle()
                                bundle.putString("title", "温馨提示")
                                bundle.putString("content", t.message)
                                bundle.putString("btnText", "知道了")
                                dialog.arguments = bundle
                                dialog.show(supportFragmentManager, "tipsDialog")
                            }
                        else -> ARouter.getInstance().build(RouteCons.REFUNDACCOUNT)
                            .withString("refundCost", refundCost)
                            .withString("message1", message1)
                            .withString("message2", message2)
                            .withString("cardId", cardId)
                            .withInt("flag", 2)
                            .navigation()
                    }
                }else {
                    // A non-success reply shows the server message as a toast and navigates
                    // nowhere.
                    ToastUtil.show(this@MonthCardDetalActivity,t.message)
                }
            }

            override fun onError(e: Throwable) {
            }

        })
    }

    private fun queryMyCardDetail() {
        HttpUtils.handleObservable(BatteryApi.instance().queryMyCardDetail(cardId)).subscribe(object :Observer<HttpResult<MonthCardDetalBean>>{
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: HttpResult<MonthCardDetalBean>) {
                // Cost and days arrive as strings with the unit appended, e.g. a cardCost of "99"
                // shows as "99元".
                mouthCardName.text = t.data!!.cardName
                mouthCardCost.text = t.data!!.cardCost + "元"
                mouthCardDay.text = t.data!!.cardInvalidDays + "天"

                // Maps the status codes listed above to a label. Any other code leaves the label
                // as the layout set it.
                when(t.data!!.cardStatus){
                    "1800" -> {
                        mouthCardActive.text = "未激活"
                    }
                    "1801" -> {
                        mouthCardActive.text = "已激活"
                    }
                    "1802" -> {
                        mouthCardActive.text = "已失效"
                    }
                    "1803" -> {mouthCardActive.text = "退卡中"}
                    "1804" -> {mouthCardActive.text = "已退卡"}
                }
                // Start and end dates are joined into one range. If endDate is empty, the whole
                // time row is hidden just below instead of showing a half range.
                mouthCardTime.text = t.data!!.startDate + "至" + t.data!!.endDate

                if (TextUtils.isEmpty(t.data!!.endDate)) {
                    ly_time.visibility = View.GONE
                }
                // Exactly one of the refund button and the tips text is made visible, depending on
                // whether refundFlag equals "1".
                if ("1" == t.data!!.refundFlag){
                    btnBack.visibility = View.VISIBLE
                }else {
                    tvTips.visibility = View.VISIBLE
                }
            }

            override fun onError(e: Throwable) {
            }
        })
    }
}
