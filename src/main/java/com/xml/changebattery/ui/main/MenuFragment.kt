/*
 * Shows the user's account menu: when the view is created it fills in a phone number from local
 * storage and wires each entry to an activity, a route, a web page or a dialog. On every resume it
 * asks the server for the menu state and redraws the certification, coupon, deposit, bill and
 * month-card views. The deposit button decides what to do when it is clicked, from depositFlag,
 * which only the menu response writes. With a paid deposit it leads through a warning dialog into
 * queryRefundInfo; with an unpaid one it opens the payment dialog. Both network handlers stop
 * early once the view is gone, and every dialog is shown on childFragmentManager.
 */
package com.xml.changebattery.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSONObject
import com.xml.changebattery.R
import com.xml.changebattery.RouteCons
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.ui.main.activity.BorrowedRecordActivity
import com.xml.changebattery.ui.main.activity.CertificationActivity
import com.xml.changebattery.ui.main.activity.ElectronicCouponActivity
import com.xml.changebattery.ui.main.activity.GeneralWebViewActivity
import com.xml.changebattery.ui.main.activity.MyMonthCardActivity
import com.xml.changebattery.ui.main.activity.SettingActivity
import com.xml.changebattery.ui.main.activity.TransactionDetailActivity
import com.xml.changebattery.ui.pop.ChoosePayCashPledgeDialog
import com.xml.changebattery.ui.pop.TipsDialog
import com.xml.changebattery.util.SpUtil
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.wrapper.BaseFragment

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Keeps the last menu response's flags as fields, so handlers attached in one response can read
 * values that a later response has written.
 */
class MenuFragment:BaseFragment() {
    /**
     * Holds the "1" or other value from the last successful menu response. It stays empty until
     * the first reply, and in that state the deposit button takes the pay branch.
     */
    var depositFlag:String = ""
    /**
     * Holds the certification status from the last successful menu response. The status text is
     * derived from it as the response arrives.
     */
    var checkFlag:String = ""
    // The support library's Fragment has no requireView, so the same check is made here.
    private fun requireView(): View = view!!

    /**
     * The view is created without attaching it, so the container adds it itself. Every later
     * lookup goes through requireView on this layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    /**
     * Wires listeners once per view. The server-dependent parts are set later, in
     * queryUserMineMenu, because they change with account state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the stored number straight away, before any server reply. The menu response later
        // overwrites this text with its own userPhone value.
        var phone = SpUtil(this.context).getString("userPhone")
        // Only an 11-character number is masked: characters 4 to 7 become four stars, so
        // "12345678901" shows as "123****8901". Any other length is shown unchanged.
        requireView().findViewById<TextView>(R.id.txt_menu_phone).text = if (phone.length==11) phone.replaceRange(3,7,"****") else phone

        // The bill list is opened through an ARouter route rather than an explicit Intent, so the
        // target is resolved by the router at runtime.
        requireView().findViewById<RelativeLayout>(R.id.btn_bill).setOnClickListener {
            ARouter.getInstance().build(RouteCons.PENDINGBILL).navigation()
        }
        requireView().findViewById<RelativeLayout>(R.id.btn_coupon).setOnClickListener {
            startActivity(Intent(context, ElectronicCouponActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(R.id.btn_TransactionDetail).setOnClickListener {
            startActivity(Intent(context, TransactionDetailActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(R.id.btn_BorrowedRecord).setOnClickListener {
            startActivity(Intent(context, BorrowedRecordActivity::class.java))
        }

        requireView().findViewById<ImageView>(R.id.btnSetPage).setOnClickListener {
            startActivity(Intent(context, SettingActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(R.id.btn_mymonthcard).setOnClickListener {
            startActivity(Intent(context, MyMonthCardActivity::class.java))
        }
        // Opens the shared web view activity, passing the page address and its title as the "url"
        // and "title" extras.
        requireView().findViewById<RelativeLayout>(R.id.rel_notice).setOnClickListener {
            val intent= Intent(this.context,GeneralWebViewActivity::class.java)
            intent.putExtra("url","https://cdn.example/batteryApph5/rule/inform.html")
            intent.putExtra("title","借电须知")
            startActivity(intent)
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_certificationActivity).setOnClickListener {
            val intent = Intent(this.context, CertificationActivity::class.java)
            startActivity(intent)
        }

        // Builds a one-button dialog whose text goes in through arguments. The callback dismisses
        // the dialog itself, so tapping the button is the only action it needs.
        requireView().findViewById<RelativeLayout>(R.id.btn_qq).setOnClickListener {
            var tipsDialog = TipsDialog()
            var bundle = Bundle()
            bundle.putString("title", "")
            bundle.putString("content", "客服QQ：123456789\n客服邮箱：support@mail.example\n")
            bundle.putString("btnText", "知道了")
            tipsDialog.arguments = bundle
            tipsDialog.chooseCallBack(object : TipsDialog.ChooseCallBack {
                override fun choose() {
                    tipsDialog.dismiss()
                }
            })
            tipsDialog.show(childFragmentManager, "TipsDialog")
        }


    }

    /**
     * Asks the server how a deposit refund would go and picks the next screen from the reply's
     * flag. It is called only from the refund warning dialog's button.
     */
    fun queryRefundInfo() {
        HttpUtils.handleObservable(BatteryApi.instance().queryRefundInfo("1", ""))
                .subscribe(object : Observer<HttpResult<JSONObject>> {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onNext(t: HttpResult<JSONObject>) {
                        // A reply that lands after the fragment's view is gone has nowhere to show.
                        if (view == null) return
                        when (t.errorCode) {
                            Constants.HTTP_RESPONSE_SUC -> {
                                var refundCost: String = t.data.getString("refundCost")
                                var message1: String = t.data.getString("message1")
                                var message2: String = t.data.getString("message2")
                                var flag: String = t.data.getString("flag")
                                // Flag "0" and any value other than "1" or "2" both navigate to
                                // the refund account route with the same extras and flag 1. For
                                // example, "2" instead shows a dialog carrying the server's
                                // message.
                                if ("0" == flag) {
                                    ARouter.getInstance().build(RouteCons.REFUNDACCOUNT)
                                            .withString("refundCost", refundCost)
                                            .withInt("flag", 1)
                                            .withString("message1", message1)
                                            .withString("message2", message2)
                                            .navigation()
                                } else if ("1" == flag || "2" == flag) {
                                    var tipsDialog = TipsDialog()
                                    var bundle = Bundle()
                                    bundle.putString("title", "温馨提示")
                                    bundle.putString("content", t.message)
                                    bundle.putString("btnText", "知道了")
                                    tipsDialog.arguments = bundle
                                    tipsDialog.show(childFragmentManager, "tipsDialog")
                                } else {
                                    ARouter.getInstance().build(RouteCons.REFUNDACCOUNT)
                                            .withString("refundCost", refundCost)
                                            .withString("message1", message1)
                                            .withString("message2", message2)
                                            .withInt("flag", 1)
                                            .navigation()
                                }
                            }
                            else -> {
                                var tipsDialog = TipsDialog()
                                var bundle = Bundle()
                                bundle.putString("title", "")
                                bundle.putString("content", t.message)
                                bundle.putString("btnText", "知道了")
                                tipsDialog.arguments = bundle
                                tipsDialog.show(childFragmentManager, "tipsDialog")
                            }
                        }
                    }

                    // A transport failure shows a toast only while the fragment still has a
                    // context; no dialog is opened.
                    override fun onError(e: Throwable) {
                        context?.let { ToastUtil.show(it, "网络错误") }
                    }

                    override fun onComplete() {
                    }
                })
    }


    /**
     * Refreshes the menu each time the fragment resumes, including on return from the activities
     * and dialogs it opened. Deposit and card state therefore reflect any change made there.
     */
    override fun onResume() {
        super.onResume()
        queryUserMineMenu()
    }

    /**
     * Fetches the menu state and rewrites every server-driven view in one pass. The deposit,
     * month-card and bill listeners and badges are reset on each reply.
     */
    fun queryUserMineMenu(){
        HttpUtils.handleObservable(BatteryApi.instance().queryUserMineMenu()).subscribe(object :Observer<HttpResult<JSONObject>>{
            override fun onNext(t: HttpResult<JSONObject>) {
                // A reply that lands after the fragment's view is gone has nothing to update.
                if (view == null) return
                // Only a success code updates anything; any other code and onError leave the views
                // as they were.
                when(t.errorCode){
                    Constants.HTTP_RESPONSE_SUC ->{
                        var data: JSONObject = t.data
                        requireView().findViewById<TextView>(R.id.txt_menu_phone).setText(data.getString("userPhone"))
                        checkFlag = data.getString("checkFlag")
                        /* 认证标识. 0 未提交审核 1 审核通过 2 待审核 3 审核未通过 */
                        if ("0"==checkFlag){
                            requireView().findViewById<TextView>(R.id.tv_attestation).setText("实名认证未提交审核")
                        }else if ("1"==checkFlag){
                            requireView().findViewById<TextView>(R.id.tv_attestation).setText("实名认证审核通过")
                        }else if ("2"==checkFlag){
                            requireView().findViewById<TextView>(R.id.tv_attestation).setText("实名认证待审核")
                        }else if ("3"==checkFlag){
                            requireView().findViewById<TextView>(R.id.tv_attestation).setText("实名认证审核未通过")
                        }
                        // The coupon count is shown with a unit suffix, so a count of "2" reads as
                        // two sheets.
                        requireView().findViewById<TextView>(R.id.tv_coupon).setText(data.getString("couponCount")+"张")
                        /** 1:已交纳押金 其他:未交纳 **/
                        depositFlag = data.getString("depositFlag")
                        // With depositFlag "1" the month card opens its route. Otherwise the same
                        // row only shows a toast asking for the deposit first. The listener is
                        // replaced on every reply, so it always follows the latest flag.
                        if("1"==data.getString("depositFlag")){
                            requireView().findViewById<TextView>(R.id.btn_to_cash_pledge).setText("退押金")
                            requireView().findViewById<RelativeLayout>(R.id.btn_monthcard).setOnClickListener{
                                ARouter.getInstance().build(RouteCons.MONTHCARD).navigation()
                            }
                            // The cost line is written only when depositCost is present; otherwise
                            // the earlier text stays.
                            if (data.getString("depositCost")!=null){
                                requireView().findViewById<TextView>(R.id.tv_cash_pledge).setText("押金"+data.getString("depositCost")+"元")
                            }
                        } else {
                            requireView().findViewById<TextView>(R.id.btn_to_cash_pledge).setText("交押金")
                            requireView().findViewById<RelativeLayout>(R.id.btn_monthcard).setOnClickListener (object :View.OnClickListener{
                                override fun onClick(v: View?) {
                                    ToastUtil.show(context,"请先交纳押金")
                                }
                            })
                        }

                    // The listener reads the depositFlag field when clicked, not the local value.
                    // A click therefore follows whichever reply arrived last.
                    requireView().findViewById<TextView>(R.id.btn_to_cash_pledge).setOnClickListener (object:View.OnClickListener{
                        override fun onClick(v: View?) {
                            if ("1"==depositFlag){
                            //退押金
                                var tipsDialog = TipsDialog()
                                var bundle = Bundle()
                                bundle.putString("title", "温馨提示")
                                bundle.putString("content", "退押金之后月卡将被清空")
                                bundle.putString("btnText", "知道了")
                                tipsDialog.arguments = bundle
                                tipsDialog.show(childFragmentManager, "tipsDialog")
                                // The callback is attached after show, but it runs only when the
                                // user taps, so the refund query starts from that tap.
                                tipsDialog.chooseCallBack(object : TipsDialog.ChooseCallBack {
                                    override fun choose() {
                                        queryRefundInfo()
                                    }
                                })
                            }else{
                                //交押金
                                var choosePayCashPledgeDialog = ChoosePayCashPledgeDialog()
                                choosePayCashPledgeDialog.show(childFragmentManager, "ChoosePayCashPledgeDialog")
                            }
                        }

                    })

                        // The badge is visible only for a non-empty count that parses above zero.
                        // For example, "3" shows the badge with "3", while "0" or an empty string
                        // hides it.
                        var billCount: String = data.getString("payBillNum")
                        if(billCount.length>0){
                            if (data.getString("payBillNum").toInt()>0 ){
                                requireView().findViewById<TextView>(R.id.num_bill).visibility =View.VISIBLE

                                requireView().findViewById<TextView>(R.id.num_bill).setText(data.getString("payBillNum"))
                            }else{
                                requireView().findViewById<TextView>(R.id.num_bill).visibility =View.GONE

                            }
                        }else{
                            requireView().findViewById<TextView>(R.id.num_bill).visibility =View.GONE
                        }

                        // The card summary text comes straight from the server. The action button
                        // reads "renew" for cardFlag "1" and "buy" for any other value.
                        requireView().findViewById<TextView>(R.id.tv_monthcard).setText(data.getString("cardInfo"))
                        /** 卡状态 1:续卡 其他:购买 **/
                        if("1"==data.getString("cardFlag")){
                            requireView().findViewById<TextView>(R.id.btn_more).setText("续卡")

                        }else {
                            requireView().findViewById<TextView>(R.id.btn_more).setText("购买")
                        }
                    }
                }
            }

            // The Disposable is not stored, so the request is not cancelled with the fragment; the
            // view == null check in onNext covers late replies.
            override fun onSubscribe(d: Disposable) {

            }

            override fun onComplete() {

            }

            // A network failure here is silent: no toast is shown and the views keep their
            // previous content.
            override fun onError(e: Throwable) {

            }

        })
    }

}
