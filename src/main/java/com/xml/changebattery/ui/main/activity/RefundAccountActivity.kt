package com.xml.changebattery.ui.main.activity

import android.os.Bundle

import com.xml.changebattery.R
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_refund_account.*

//退款结算账户
class RefundAccountActivity : BaseActivity() {
    var flag = 0 //1代表退押金，2代表退月卡
    var cardId = "" //月卡类型的cardId
    var refundCost = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refund_account)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        btnReturnCard.setOnClickListener {
            // flag is read at click time, so the value loaded from the intent later in onCreate is
            // the one used. Flag 0 or any value other than 2 takes the deposit path.
            if (flag == 2) {//退month card
                refundCard()
                // The button text is set right after the request starts, not after it succeeds.
                btnReturnCard.setText("退月卡")
            } else {
                refundDeposit()//退保证金
                btnReturnCard.setText("退押金")
            }
        }
        // The launching intent must carry refundCost. A missing extra yields null from a platform
        // call, and assigning that to this non-null String throws.
        refundCost = intent.getStringExtra("refundCost")
        flag = intent.getIntExtra("flag", 0)
        // For flag 0 or unknown values, the button keeps whatever text the layout gives it.
        when (flag) {
            1 -> btnReturnCard.setText("退押金")
            2 -> {
                btnReturnCard.setText("退月卡")
                // cardId is only read for month-card refunds, and refundCard is the only method
                // that sends it.
                cardId = intent.getStringExtra("cardId")
            }
        }
        tvMoney.setText(refundCost)
        //退押金和退月卡时需要的数据
        val message1 = intent.getStringExtra("message1")
        val message2 = intent.getStringExtra("message2")
        // The hint is shown only when both messages are present. Otherwise the tips view keeps its
        // layout text.
        if (message1 != null && message2 != null) {
            tips.text = message1 + message2
        }
    }

    // Sends the account holder name, card number and bank name exactly as typed, with no local
    // checks, together with cardId. Success closes the screen; a server rejection shows the
    // server's message and leaves the form open.
    private fun refundCard() {
        HttpUtils.handleObservable(BatteryApi.instance().refundCard(editName.text.toString(), editCardNum.text.toString(), editBankName.text.toString(), cardId))
                .subscribe(object : Observer<HttpResult<Any>> {
                    override fun onNext(t: HttpResult<Any>) {
                        t.apply {
                            if (errorCode == Constants.HTTP_RESPONSE_SUC) {
                                finish()
                            } else {
                                ToastUtil.show(this@RefundAccountActivity, message)
                            }
                        }
                    }

                    override fun onComplete() {

                    }

                    override fun onError(e: Throwable) {
                        // Only transport or parsing failures reach here. Server-side rejections
                        // arrive through onNext with a non-success code.
                        ToastUtil.show(this@RefundAccountActivity, "网络错误")
                    }

                    override fun onSubscribe(d: Disposable) {

                    }
                })
    }

    // Same flow as refundCard without cardId: success finishes the activity, rejection toasts the
    // server message, and network failure toasts a generic error.
    private fun refundDeposit() {
        HttpUtils.handleObservable(BatteryApi.instance().refundDeposit(editName.text.toString(), editCardNum.text.toString(), editBankName.text.toString()))
                .subscribe(object : Observer<HttpResult<Any>> {
                    override fun onNext(t: HttpResult<Any>) {
                        t.apply {
                            if (errorCode == Constants.HTTP_RESPONSE_SUC) {
                                finish()
                            } else {
                                ToastUtil.show(this@RefundAccountActivity, message)
                            }
                        }
                    }

                    override fun onComplete() {

                    }

                    override fun onError(e: Throwable) {
                        ToastUtil.show(this@RefundAccountActivity, "网络错误")
                    }

                    // The Disposable is dropped, so a pending refund request is not cancelled if
                    // the user leaves the screen.
                    override fun onSubscribe(d: Disposable) {

                    }
                })
    }
}
