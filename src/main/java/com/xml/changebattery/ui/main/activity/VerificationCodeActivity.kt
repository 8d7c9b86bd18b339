/*
 * Sends an SMS code to the phone number passed in the launching intent, runs a resend countdown on
 * the send button, and logs in once the code field reports completion. A successful send stores 60
 * in the button's tag, marks the button selected and starts countRunnable, which reads and
 * decrements that tag once a second until it drops below zero, then clears the selection. doLogin
 * posts the phone and code, stores the returned session values in SpUtil and Common, opens
 * MainActivity and finishes this screen after a delay. The handler is shared by postCount and
 * onDestroy, so pending countdown ticks are removed with the activity.
 */
package com.xml.changebattery.ui.main.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.xml.changebattery.R
import com.xml.changebattery.common.Common
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.LoginBean
import com.xml.changebattery.ui.main.MainActivity
import com.xml.changebattery.ui.view.ItemPasswordLayout
import com.xml.changebattery.util.PreferencesUtil
import com.xml.changebattery.util.SpUtil
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_verification_code.*

/**
 * 验证码ACTIVITY
 */
class VerificationCodeActivity : BaseActivity(), View.OnClickListener {
    private val tag = javaClass.name

    // A single instance is needed because removeCallbacks in onDestroy only removes runnables
    // posted through this same Handler.
    private val handler = Handler()

    // Set once from the "phoneNum" extra in onCreate and read by both the send and login requests.
    var phoneNum = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_code)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.white), 0.0f)
        XStatusBarHelper.setStatusBarDarkMode(this)

        phoneNum = intent.getStringExtra("phoneNum")
        tvPhone.text = "验证码已发送至+86 " + phoneNum
        btn_login_sendCode.setOnClickListener(this)
        // Login starts from the code field's completion callback rather than from a button, and an
        // empty code only shows a toast.
        itempassword.setInputCompleteListener(object : ItemPasswordLayout.InputCompleteListener {

            override fun inputComplete() {
                val strPassword = itempassword.strPassword
                if (TextUtils.isEmpty(strPassword)) {
                    ToastUtil.show(this@VerificationCodeActivity,"请输入验证码")
                    return
                }

                doLogin(phoneNum, strPassword)


            }
        })
        // The first code is requested as soon as the screen opens, so the countdown is normally
        // already running when the user first sees the button.
        sendVerifyCode()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // isSelected doubles as the countdown-running flag, so taps during the countdown send
            // nothing.
            R.id.btn_login_sendCode -> if (!btn_login_sendCode.isSelected)
                sendVerifyCode()

        }
    }

    /**

     * 发送验证码

     */

    private fun sendVerifyCode() {
        if (TextUtils.isEmpty(phoneNum)) {

            ToastUtil.show(this@VerificationCodeActivity,"请输入手机号")
            return
        }
        HttpUtils.handleObservable(BatteryApi.instance().sendSmsCode(phoneNum, 0)).subscribe(object : Observer<HttpResult<String>> {
            override fun onComplete() {
                dismissLoading()
            }

            override fun onSubscribe(d: Disposable) {
                showLoading()
            }

            override fun onNext(t: HttpResult<String>) {
                // A refused request shows the server message and starts no countdown.
                if (t.errorCode != Constants.HTTP_RESPONSE_SUC) {
                    ToastUtil.show(this@VerificationCodeActivity, t.message)
                    return
                }
                // The tag holds the remaining seconds as an Int and must be set before postCount,
                // because countRunnable casts it back with as Int.
                btn_login_sendCode.tag = 60
                btn_login_sendCode.isSelected = true
                postCount(0)
            }

            override fun onError(e: Throwable) {
                ToastUtil.show(this@VerificationCodeActivity,"网络错误")
                dismissLoading()
            }
        })
    }


    /***
     * 登录
     * @param phone
     * @param code
     */
    private fun doLogin(phone: String, code: String) {

        // When Common.areaId is empty, "024" is sent as the area id instead.
        HttpUtils.handleObservable(BatteryApi.instance().userLogin(phone, code, if (TextUtils.isEmpty(Common.areaId)) "024" else Common.areaId, Constants.SYSTEM_TYPE)).subscribe(object : Observer<HttpResult<LoginBean>> {

            override fun onSubscribe(d: Disposable) {
                showLoading()
            }

            override fun onNext(t: HttpResult<LoginBean>) {
                dismissLoading()
                if (null != t.errorCode && t.errorCode == Constants.HTTP_RESPONSE_SUC) {
                    var util = SpUtil(this@VerificationCodeActivity);
                    util.saveData("userPhone", phone);
                    util.saveData("userPassWd", code);
                    util.saveData("sessionId", t.data?.sessionId);
                    util.saveData("userId", t.data?.userId);
                    util.saveData("checkFlag", t.data?.checkFlag);
                    // The same three values just saved through SpUtil are also copied into Common,
                    // so the stored copy and the in-memory copy match.
                    Common.sessionId = t.data?.sessionId
                    Common.userId = t.data?.userId
                    Common.checkFlag = t.data?.checkFlag
                    PreferencesUtil.setPreferences(this@VerificationCodeActivity, "xmlhasLogin", true);
                    startActivity(Intent(this@VerificationCodeActivity, MainActivity::class.java))
                    // MainActivity starts at once, while this screen sets result 100 and finishes
                    // 3 seconds later; this uses a new Handler, so the removeCallbacks in
                    // onDestroy does not cancel it.
                    Handler().postDelayed(object  : Runnable{
                        override fun run(){
                            setResult(100)
                            finish()
                        }
                    },3000)
                } else {
                    ToastUtil.show(this@VerificationCodeActivity,t.message)
                }
            }

            override fun onError(e: Throwable) {
                ToastUtil.show(this@VerificationCodeActivity,"网络错误")
                dismissLoading()
            }

            // Nothing is needed here because the loading indicator is already dismissed in onNext
            // and onError.
            override fun onComplete() {

            }
        })
    }

    // Each run shows the current tag value, then either reschedules itself with the value one
    // lower or ends the countdown.
    private val countRunnable = object : Runnable {
        override fun run() {
            Log.d(tag, "==runnable")

            val count = btn_login_sendCode.tag as Int

            btn_login_sendCode.text = String.format("%ds后重新获取验证码", count)

            // With the tag at 60, the button shows 60 down to 1, one second each; the run that
            // shows 0 takes the else branch at once, so the button is restored about 60 seconds
            // after the send succeeds.
            if (count - 1 >= 0) {
                btn_login_sendCode.tag = (count - 1)
                postCount(1000)
            } else {
                btn_login_sendCode.isSelected = false
                btn_login_sendCode.text = getString(R.string.send_verify_code)
            }
        }
    }

    private fun postCount(delay: Long) {
        handler.postDelayed(countRunnable, delay)
    }

    override fun onDestroy() {
        // Removing pending ticks first keeps countRunnable from touching the button after the
        // activity is destroyed.
        handler.removeCallbacks(countRunnable)
        super.onDestroy()
    }


}
