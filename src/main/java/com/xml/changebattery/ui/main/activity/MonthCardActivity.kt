/*
 * Shows the month cards from the server in a swipeable pager and works out the amount to pay for
 * the card on screen. queryCardInfo loads the cards and coupon, fills the adapter and shows the
 * first card. The page listener repeats the same steps for each card the user selects. Both paths
 * write the shared fields cardId, cardCost, refundFlag and couponCost. The buy button reads cardId
 * and the total on screen and opens the payment desk.
 */
package com.xml.changebattery.ui.main.activity

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View

import com.alibaba.android.arouter.launcher.ARouter
import com.xml.changebattery.R
import com.xml.changebattery.RouteCons
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.CardInfo
import com.xml.changebattery.ui.main.adapter.MonthCardAdapter
import com.xml.changebattery.ui.view.transformer.ScaleInTransformer
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_month_card.*

class MonthCardActivity : BaseActivity() {

    var monthCardAdapter: MonthCardAdapter? = null
    var dataList: ArrayList<CardInfo.CardListBean>? = ArrayList()
    var data: CardInfo? = CardInfo()
    // Stays empty until the response arrives, so a tap on buy before then sends an empty cardId.
    var cardId: String = ""
    var cardCost: String = ""
    var refundFlag: String = ""
    var couponCost: String = "0"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_month_card)

        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)


        // Keeps up to two pages built on each side of the current one, so nearby cards are not
        // rebuilt on each swipe.
        upgradeviewpage.offscreenPageLimit = 2
        upgradeviewpage.pageMargin = 10

        btn_myMonthCard.setOnClickListener {
            ARouter.getInstance().build(RouteCons.MYMONTHCARD).navigation()

        }


        // false draws the pages in their normal order; ScaleInTransformer sets how each page looks
        // as it moves.
        upgradeviewpage.setPageTransformer(false, ScaleInTransformer())


        upgradeviewpage.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // position indexes dataList, which is the same list given to the adapter in
                // setData.
                cardId = dataList!![position].cardId
                cardCost = dataList!![position].cardCost
                // For example, cardCost "30" with couponCost "5" shows 总计25.0元, since Kotlin
                // prints a Double with ".0". Cost 5 with coupon 10 gives a result of -5 or less,
                // so the total shown is 0.01 instead.
                if (cardCost.toDouble() - couponCost.toDouble() <= 0) {
                    tvCardPay.text = "总计0.01元"

                } else {
                    tvCardPay.text = "总计${cardCost.toDouble() - couponCost.toDouble()}" + "元"

                }
                refundFlag = dataList!![position].refundFlag
                // Only "1" hides the tips; any other value, or an empty one, shows them.
                if (refundFlag == "1") {
                    tvTips.visibility = View.GONE
                } else {
                    tvTips.visibility = View.VISIBLE

                }
                tv_days.text = dataList!![position].displayMessage


            }
        })

        monthCardAdapter = MonthCardAdapter(this)
        upgradeviewpage.adapter = monthCardAdapter

        queryCardInfo()

        btn_buyCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // cardCost is sent as the text on screen, with its prefix and unit and after the
                // coupon, not as the raw cardCost field.
                ARouter.getInstance().build(RouteCons.PaymentDesk)
                        .withString("cardId", cardId)
                        .withString("payType", "1")
                        .withString("cardCost", tvCardPay.text.toString())
                        .navigation()

            }
        })

    }


    private fun queryCardInfo() {

        showLoading()

        HttpUtils.handleObservable(BatteryApi.instance().queryCardInfo()).subscribe(object : Observer<HttpResult<CardInfo>> {

            // The Disposable is not stored, so the request is not cancelled when the activity
            // closes.
            override fun onSubscribe(d: Disposable) {

            }

            override fun onComplete() {
                // The loading view is hidden by either onComplete or onError, whichever ends the
                // stream.
                dismissLoading()
            }

            override fun onNext(t: HttpResult<CardInfo>) {
                if (t.errorCode == Constants.HTTP_RESPONSE_SUC) {
                    data = t.data!!
                    // The coupon is taken before the first card's total is worked out.
                    // With no coupon the discount row is hidden and couponCost keeps its earlier
                    // value.
                    if (data!!.couponCost != null) {
                        fl_discounts.visibility = View.VISIBLE
                        tv_discounts.text = "-" + data!!.couponCost
                        couponCost = data!!.couponCost

                    } else {
                        fl_discounts.visibility = View.GONE

                    }

                    // The unchecked cast needs the server's cardList to be an ArrayList at
                    // runtime.
                    dataList = t.data!!.cardList as ArrayList<CardInfo.CardListBean>?
                    monthCardAdapter!!.setData(dataList!!)
                    // The first card is shown by default; an empty cardList leaves no card to show.
                    if (dataList!!.isEmpty()) return
                    cardId = dataList!![0].cardId
                    cardCost = dataList!![0].cardCost
                    if (cardCost.toDouble() - couponCost.toDouble() <= 0) {
                        tvCardPay.text = "总计0.01元"
                    } else {
                        tvCardPay.text = "总计${cardCost.toDouble() - couponCost.toDouble()}" + "元"
                    }

                    refundFlag = dataList!![0].refundFlag
                    if (refundFlag == "1") {
                        tvTips.visibility = View.GONE
                    } else {
                        tvTips.visibility = View.VISIBLE
                    }
                    tv_days.text = dataList!![0].displayMessage


                } else if (t.errorCode == Constants.HTTP_ONFAILURE) {
                    // Only this error code shows a message; other codes leave the screen without
                    // cards and say nothing.
                    ToastUtil.show(this@MonthCardActivity, t.message)
                }

            }

            override fun onError(e: Throwable) {
                // Failures only hide the loading view, and nothing is retried.
                dismissLoading()

            }

        })


    }

}
