/*
 * Shows a page where the user picks a battery type, which sets the deposit, and at most one card
 * to buy with it, then opens the payment desk with the chosen ids and the total. onCreate takes
 * the station from the launch intent, sets up a battery grid and a card grid, and starts
 * queryDepositAndCard. The response fills ALLdata, the battery list and the first type's cards.
 * The battery tap handler and the card tap handler then work on the same fields: batteryId,
 * cardId, cardCost, stationName (the deposit price) and couponCost. Each path writes the payable
 * total both as text and as a Double in tvTotalCost.tag, and the buy button sends that tag.
 */
package com.xml.changebattery.ui.main.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONException
import com.google.gson.Gson
import com.xml.changebattery.R
import com.xml.changebattery.RouteCons
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.DepositAndCardBean
import com.xml.changebattery.ui.main.adapter.BatteryAdapter
import com.xml.changebattery.ui.main.adapter.MonthCardGridAdapter
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_pay_deposit.*
import org.json.JSONObject
import java.util.Arrays

//押金与月卡选择页
class PayDepositActivity : BaseActivity() {

    /**
     * Holds the response's "data" object, with storeName, couponCost, powerTypeList and one card
     * array keyed by each powerTypeId. It is set only in queryDepositAndCard, and the battery tap
     * handler dereferences it with !!.
     */
    var ALLdata: JSONObject? = null
    private var batteryAdapter: BatteryAdapter? = null
    private var monthCardAdapter: MonthCardGridAdapter? = null
    var stationName: String = "0"
    var stationId: String = ""
    var machineOrder = ArrayList<MachineOrder>()
    var batteryId: String = ""        //电池类型id
    var userListData = listOf<DepositAndCardBean.DataBean.CardBean>()        //电池类型里的月卡列表集合
    var cardId = ""        //月卡id
    var cardCost: String = "0"        //月卡或者季卡的价格

    var result: String = ""
    /**
     * Filled with optString from the response. Null or empty means no coupon. When set, it is
     * subtracted from the card price only, never from the deposit.
     */
    var couponCost: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_deposit)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        result = intent.getStringExtra("result") ?: ""
        if (isNotEmpty(result)) {
            stationId = result
            // A result with at least one comma is parsed as a JSON object giving powerTypeId and
            // storeId. Any other non-blank result is used whole as the station id.
            if (stringToList(result).size > 1){
                val scanJson = com.alibaba.fastjson.JSONObject.parseObject(result)
                batteryId   = scanJson!!.getString("powerTypeId")
                stationId  = scanJson.getString("storeId")
            }
        } else {
            // Without a result, both station fields come from the launcher's extras. The
            // deposit-holding stationName is then replaced once the query returns a battery type.
            stationName = intent.getStringExtra("stationName")
            stationId = intent.getStringExtra("stationId")
        }
        batteryAdapter = BatteryAdapter(this)

        tvStation.text = stationName
        grid_battery.adapter = batteryAdapter
        grid_battery.numColumns = 3
        // Cards are laid out two per row, while the battery grid above uses three columns.
        val gridLayoutManager = GridLayoutManager(this, 2)
        recycle_month_card.layoutManager = gridLayoutManager
        monthCardAdapter = MonthCardGridAdapter(this)
        recycle_month_card.adapter = monthCardAdapter
        monthCardAdapter!!.setOnKotlinItemClickListener(object : MonthCardGridAdapter.IKotlinItemClickListener {
            // currentNum is the card shown selected when the tap comes (-1 for none), so a card
            // preselected on load or on a battery change counts too. While it is -1, any tap
            // selects the tapped card.
            var currentNum = -1
            override fun onItemClickListener(position: Int) {
                // The selection is read back from the list on every tap, so the branches below see
                // what the adapter currently shows.
                currentNum = userListData.indexOfFirst { it.isSelected }
                //item选择或不选择
                for (i in userListData.indices) {
                    userListData[i].isSelected = false
                }
                if (currentNum == -1) {
                    userListData[position].isSelected = true
                    currentNum = position
                    cardCost = userListData[position].cardCost
                    if (couponCost != null && couponCost!!.isNotEmpty()) {
                        if (cardCost.toDouble() - couponCost!!.toDouble() <= 0) {
                            // For example, with a deposit of 200, a card costing 30 and a coupon
                            // of 40, 30 - 40 is at most 0, so the total is 200.01.
                            tvTotalCost.text = "共计" + (stationName.toDouble() + 0.01) + "元"
                            tvTotalCost.tag = stationName.toDouble() + 0.01
                        } else {
                            // With a deposit of 200, a card costing 30 and a coupon of 10, the
                            // total is 30 - 10 + 200 = 220.
                            tvTotalCost.text = "共计" + (cardCost.toDouble() - couponCost!!.toDouble() + stationName.toDouble()) + "元"
                            tvTotalCost.tag = cardCost.toDouble() - couponCost!!.toDouble() + stationName.toDouble()
                        }
                    } else {
                        tvTotalCost.text = "共计" + (cardCost.toDouble() + stationName.toDouble()) + "元"
                        tvTotalCost.tag = cardCost.toDouble() + stationName.toDouble()
                    }
                    cardId = userListData[position].cardId
                } else if (currentNum == position) {
                    for ((index, _) in userListData.withIndex()) {
                        userListData[index].isSelected = false
                    }
                    userListData[position].isSelected = false
                    currentNum = -1
                    tvTotalCost.text = "共计" + stationName.toDouble() + "元"
                    tvTotalCost.tag = stationName.toDouble()
                    cardId = ""
                } else if (currentNum != position) {
                    for ((index, _) in userListData.withIndex()) {
                        userListData[index].isSelected = false
                    }
                    userListData[position].isSelected = true
                    currentNum = position
                    cardCost = userListData[position].cardCost
                    if (couponCost != null && couponCost!!.isNotEmpty()) {
                        if (cardCost.toDouble() - couponCost!!.toDouble() <= 0) {
                            tvTotalCost.text = "共计" + (stationName.toDouble() + 0.01) + "元"
                            tvTotalCost.tag = stationName.toDouble() + 0.01
                        } else {
                            tvTotalCost.text = "共计" + (cardCost.toDouble() - couponCost!!.toDouble() + stationName.toDouble()) + "元"
                            tvTotalCost.tag = cardCost.toDouble() - couponCost!!.toDouble() + stationName.toDouble()
                        }
                    } else {
                        tvTotalCost.text = "共计" + (cardCost.toDouble() + stationName.toDouble()) + "元"
                        tvTotalCost.tag = cardCost.toDouble() + stationName.toDouble()
                    }
                    cardId = userListData[position].cardId
                }
                monthCardAdapter!!.notifyDataSetChanged()
            }
        })
        // The query runs with batteryId either empty or taken from the scanned JSON, and with the
        // stationId chosen above.
        queryDepositAndCard()


        batteryAdapter!!.setStationItemClickListener(object : BatteryAdapter.StationItemClickListener {
            override fun onItemClickListener(price: String, id: String) {

                cashpledge.text = "押金：" + price + "元"
                batteryId = id
                stationName = price
                // ALLdata maps each powerTypeId to its array of cards. A type without one, as on
                // load, shows no cards and the deposit alone; otherwise its first card is preselected.
                val jsonArray = ALLdata!!.optJSONArray(id)?.toString() ?: "[]"
                // The parsed list replaces userListData, so any earlier card selection is dropped
                // together with the old list.
                userListData = JSONArray.parseArray(jsonArray, DepositAndCardBean.DataBean.CardBean::class.java) as List<DepositAndCardBean.DataBean.CardBean>
                if (userListData.isEmpty()) {
                    cardId = ""
                    monthCardAdapter!!.setData(userListData)
                    monthCardAdapter!!.notifyDataSetChanged()
                    tvTotalCost.text = "共计" + price.toDouble() + "元"
                    tvTotalCost.tag = price.toDouble()
                    return
                }
                // Preselecting the first card keeps the card tap handler's currentNum logic
                // consistent, because a later tap on it deselects it.
                userListData[0].isSelected = true
                cardCost = userListData[0].cardCost
                cardId = userListData[0].cardId
                monthCardAdapter!!.setData(userListData)
                monthCardAdapter!!.notifyDataSetChanged()
                if (couponCost != null && couponCost!!.isNotEmpty()) {
                    // The total is rebuilt from the price of the chosen battery and of its first
                    // card, preselected above. If the coupon covers the whole card, the payable
                    // amount becomes deposit plus 0.01.
                    if (cardCost.toDouble() - couponCost!!.toDouble() <= 0) {
                        //减去优惠券的金额小于0元那么给他算成0.01元
                        tvTotalCost.text = "共计" + (price.toDouble() + 0.01) + "元"
                        tvTotalCost.tag = price.toDouble() + 0.01
                    } else {
                        tvTotalCost.text = "共计" + (cardCost.toDouble() - couponCost!!.toDouble() + price.toDouble()) + "元"
                        tvTotalCost.tag = cardCost.toDouble() - couponCost!!.toDouble() + price.toDouble()
                    }
                } else {
                    tvTotalCost.text = "共计" + (cardCost.toDouble() + price.toDouble()) + "元"
                    tvTotalCost.tag = cardCost.toDouble() + price.toDouble()
                }
            }
        })
        btn_buyDeposit.setOnClickListener {
            // Opens the payment desk with request code 100. The "cardCost" extra carries the whole
            // payable total from tvTotalCost.tag, not only the card price.
            ARouter.getInstance()
                .build(RouteCons.PaymentDesk)
                .withString("batteryId", batteryId)
                .withString("cardId", cardId)
                .withString("stationId", stationId)
                .withString("payType", "2")
                .withString("cardCost", tvTotalCost.tag.toString())
                .navigation(this, 100)

        }
    }




    /**
     * 将一个字符串按逗号拆分成字符串列表
     *
     */
    fun stringToList(strs: String): List<String> {
        // Splits on commas. A string without a comma gives a one-element list, so onCreate's size
        // > 1 test means "contains a comma", for example "a,b" gives 2.
        return Arrays.asList(*strs.split(",").toTypedArray())
    }


    /**
     * Only resultCode and the returned "code" extra are checked, not requestCode. The data intent
     * is dereferenced with !!, so a success result must carry one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //收银台返回成功结果时结束页面
        if (resultCode == ACTIVITY_RESULT_SUC) {
            // The page closes only when the payment desk reports code "100". Any other code leaves
            // it open for another attempt.
            if ("100" == data!!.getStringExtra("code")) {
                finish()
            }
        }
    }


    //查询押金和月卡数据
    private fun queryDepositAndCard() {
        showLoading()
        // The loading indicator is dismissed in onComplete or onError, so it stays up until the
        // stream ends either way.
        HttpUtils.handleObservable(BatteryApi.instance().queryDepositAndCard(batteryId, stationId)).subscribe(object : Observer<HttpResult<Any>> {
            override fun onComplete() {
                dismissLoading()
            }

            override fun onNext(t: HttpResult<Any>) {
                if (t.errorCode == Constants.HTTP_RESPONSE_SUC) {
                    try {
                        // The typed result is turned back into JSON through Gson so that the card
                        // arrays, whose keys are powerTypeId values, can be read by name.
                        val resultJson = JSONObject(Gson().toJson(t))
                        val dataJson = resultJson.getJSONObject("data")
                        ALLdata = resultJson.getJSONObject("data")
                        tvStation.text = dataJson.optString("storeName")
                        couponCost = dataJson.optString("couponCost")
                        val jsonArrayData = dataJson.getJSONArray("powerTypeList").toString()
                        val list = JSONArray.parseArray(jsonArrayData, DepositAndCardBean.DataBean.PowerTypeListBean::class.java) as List<DepositAndCardBean.DataBean.PowerTypeListBean>
                        // The first power type is marked selected and drives the initial deposit,
                        // cards and total, matching what the battery tap handler would produce for
                        // it.
                        list[0].isSelect = true
                        batteryAdapter!!.setData(list)
                        batteryAdapter!!.notifyDataSetChanged()

                        // When the first power type has no card array, that type and its deposit
                        // are still taken and the total is the deposit alone. cardId and cardCost
                        // keep their earlier values.
                        if (ALLdata!!.optJSONArray(list[0].powerTypeId) != null) {

                            val jsonArray = ALLdata!!.optJSONArray(list[0].powerTypeId).toString()
                            userListData = JSONArray.parseArray(jsonArray, DepositAndCardBean.DataBean.CardBean::class.java) as List<DepositAndCardBean.DataBean.CardBean>
                            // The first card of the first type is preselected here without going
                            // through the card tap handler.
                            userListData[0].isSelected = true
                            monthCardAdapter!!.setData(userListData)
                            monthCardAdapter!!.notifyDataSetChanged()

                            batteryId = list[0].powerTypeId
                            stationName = list[0].powerDepositCost
                            cardCost = userListData[0].cardCost
                            cardId = userListData[0].cardId

                            cashpledge.text = "押金：" + list[0].powerDepositCost + "元"
                            // Only this branch shows the coupon banner and discount row. A later
                            // battery tap recomputes the total but leaves the banner as set here.
                            if (couponCost != null && couponCost!!.isNotEmpty()) {
                                tv_discounts_tip.text = "已优惠" + couponCost + "元"
                                tv_discounts.text ="-" + couponCost
                                fl_discounts.visibility = View.VISIBLE

                                if (cardCost.toDouble() - couponCost!!.toDouble() <= 0) {
                                    tvTotalCost.text = "共计" + (list[0].powerDepositCost.toDouble() + 0.01) + "元"
                                    tvTotalCost.tag = list[0].powerDepositCost.toDouble() + 0.01
                                } else {
                                    tvTotalCost.text = "共计" + (list[0].powerDepositCost.toDouble() + userListData[0].cardCost.toDouble() - couponCost!!.toDouble()) + "元"
                                    // For example, with a deposit of 200, a card of 30 and a
                                    // coupon of 10, the tag is 200 + 20 = 220.0.
                                    tvTotalCost.tag = list[0].powerDepositCost.toDouble() + (userListData[0].cardCost.toDouble() - couponCost!!.toDouble())
                                }
                            } else {
                                tv_discounts_tip.text = ""
                                tvTotalCost.text = "共计" + (list[0].powerDepositCost.toDouble() + userListData[0].cardCost.toDouble()) + "元"
                                tvTotalCost.tag = list[0].powerDepositCost.toDouble() + userListData[0].cardCost.toDouble()
                            }
                        } else {
                            batteryId = list[0].powerTypeId
                            stationName = list[0].powerDepositCost
                            cashpledge.text = "押金：" + list[0].powerDepositCost + "元"
                            tv_discounts_tip.text = ""
                            tvTotalCost.text = "共计" + list[0].powerDepositCost.toDouble() + "元"
                            tvTotalCost.tag = list[0].powerDepositCost.toDouble()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

            }

            // A failed request leaves ALLdata null and the grids empty, and only shows a toast.
            override fun onError(e: Throwable) {
                dismissLoading()
                ToastUtil.show(this@PayDepositActivity, "网络错误")
            }

            override fun onSubscribe(d: Disposable) {
            }


        })
    }

    //去掉首尾空白后是否为空
    fun isNotEmpty(str: String?): Boolean {
        // Trimming drops every character up to and including a space, so null, "" and "  " all
        // give false, while " x " gives true.
        return str != null && str.trim { it <= ' ' } != ""
    }

    /**
     * Pairs a key with a value. It is the element type of the machineOrder list.
     */
    data class MachineOrder(val key: String, val value: String)
}
