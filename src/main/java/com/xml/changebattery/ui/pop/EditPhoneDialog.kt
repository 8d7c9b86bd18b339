/*
 * Asks for a phone number and sends the coupon from the "couponId" argument to it through
 * BatteryApi.transCoupon, with the request wrapped by HttpUtils.handleObservable. Both the success
 * and the failure path end in ChooseCallBack.chooseBtn with the code turned into a string, so the
 * caller has to register through setChooseCallBack before the reply arrives for the result to
 * reach it.
 */
package com.xml.changebattery.ui.pop

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.alibaba.fastjson.JSONObject
import com.xml.changebattery.R
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpFailedData
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.NetResultObserver
import com.xml.changebattery.util.ToastUtil

/**
 * Donates the coupon given under the "couponId" argument to the phone number typed in. The
 * reply's code goes to the ChooseCallBack ("100" on success); the caller decides whether to close.
 */
class EditPhoneDialog : DialogFragment() {

    /**
     * Null until setChooseCallBack is called; the ?. calls below then drop the result without
     * notice.
     */
    private var chooseCallBack: ChooseCallBack? = null

    interface ChooseCallBack {
        fun chooseBtn(errorCode: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_editPhoneDialog_cancel)!!.setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.btn_editPhoneDialog_confirm)!!.setOnClickListener {
            // Surrounding spaces are trimmed, so an input of only spaces counts as empty; nothing
            // else about the number is checked here.
            val phone = view.findViewById<EditText>(R.id.edit_editPhoneDialog_phone)!!.text.toString().trim()
            if (TextUtils.isEmpty(phone)) {
                ToastUtil.show(context, "请输入手机号")
                return@setOnClickListener
            }
            // A missing argument passes null as couponId; the request is sent anyway.
            transCoupon(arguments?.getString("couponId"), phone)
        }
    }

    private fun transCoupon(couponId: String?, phone: String) {
        // NetResultObserver shows the server's message on a failed reply.
        HttpUtils.handleObservable(BatteryApi.instance().transCoupon(couponId, phone))
                .subscribe(object : NetResultObserver<JSONObject>(context) {
                    override fun onSuccess(data: JSONObject?, errorCode: Int, msg: String?) {
                        // The server's message wins when present; only a null or empty one falls
                        // back to the fixed success text.
                        ToastUtil.show(context, if (msg.isNullOrEmpty()) "转赠成功" else msg)
                        chooseCallBack?.chooseBtn(errorCode.toString())
                    }

                    override fun onFailure(failedData: HttpFailedData) {
                        // A transport error has no reply to show, so its own message is shown.
                        if (failedData.throwable != null) {
                            ToastUtil.show(context, failedData.message)
                        }
                        // The failure's errorCode is passed on whether or not a toast was shown,
                        // so the caller hears of failures too.
                        chooseCallBack?.chooseBtn(failedData.errorCode.toString())
                    }
                })
    }

    fun setChooseCallBack(chooseCallBack: ChooseCallBack) {
        this.chooseCallBack = chooseCallBack
    }
}
