/*
 * Runs the login screen. It requests the permissions in PermissionUtils, starts and binds
 * LocationService, and turns the two bracketed titles in the agreement text into links to web
 * pages. It then sends the entered phone number to VerificationCodeActivity. The binder from
 * onServiceConnected is shared state: both permission paths restart location updates through it,
 * but only once it has arrived.
 */
package com.xml.changebattery.ui.login

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText

import com.dc.spannablehelper.ChangeItem
import com.dc.spannablehelper.SpannableHelper
import com.dc.spannablehelper.TextClickListener
import com.xml.changebattery.R
import com.xml.changebattery.service.LocationService
import com.xml.changebattery.ui.main.activity.GeneralWebViewActivity
import com.xml.changebattery.ui.main.activity.VerificationCodeActivity
import com.xml.changebattery.util.PermissionUtils
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), View.OnClickListener, ServiceConnection {
    // Created in onCreate; later code dereferences it with !!, so nothing may read it before
    // onCreate runs.
    var permissionUtils: PermissionUtils? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.white), 0f)
        XStatusBarHelper.setStatusBarDarkMode(this)
        btn_login_confirm.setOnClickListener(this)
        permissionUtils = PermissionUtils()
        // Request code 2 is the one onRequestPermissionsResult matches. The callback restarts
        // location updates if fine location is in the requested list.
        permissionUtils!!.checkAndRequestMorePermissions(this, permissionUtils!!.PERMISSIONS, 2, object : PermissionUtils.PermissionRequestSuccessCallBack{
            override fun onHasPermission() {
                permissionUtils!!.PERMISSIONS.forEach {
                    // If the service connection has not yet delivered the binder, nothing is
                    // restarted here.
                    if ((Manifest.permission.ACCESS_FINE_LOCATION == it) && myBinder != null) {
                        myBinder!!.stopLocation()
                        myBinder!!.startLocation()
                    }
                }
            }
        })
        // Started as well as bound, so the service keeps running after onDestroy unbinds it.
        startService(Intent(this, LocationService::class.java))
        // Bound as well, so myBinder arrives for the location restart after the permission grant.
        bindService(Intent(this, LocationService::class.java), this, Context.BIND_AUTO_CREATE)
        // Colours both bracketed titles and makes them clickable inside the existing text; build()
        // applies the spans.
        SpannableHelper.with(agreementDialog_content, agreementDialog_content.text.toString())
            .addChangeItem(ChangeItem(
                "《用户协议》", ChangeItem.Type.COLOR,
                Color.parseColor("#FF844A"), true
            ))
            .addChangeItem(
                ChangeItem(
                    "《隐私政策》", ChangeItem.Type.COLOR,
                    Color.parseColor("#FF844A"), true
                )
            ) .setTextClickListener(object : TextClickListener {
                // Text containing the user-agreement title opens that page, and any other tap
                // opens the privacy page.
                override fun onTextClick(clickContent: String) {
                    if (clickContent.contains("用户协议")) {
                        val intent = Intent(this@LoginActivity, GeneralWebViewActivity::class.java)
                        intent.putExtra(
                            "url",
                            "https://cdn.example/batteryApph5/rule/register.html"
                        )
                        intent.putExtra("title", "用户协议")
                        startActivity(intent)
                    } else {
                        val intent = Intent(this@LoginActivity, GeneralWebViewActivity::class.java)
                        intent.putExtra(
                            "url",
                            "https://cdn.example/batteryApph5/rule/privacy.html"
                        )
                        intent.putExtra("title", "隐私政策")
                        startActivity(intent)
                    }
                }
            }).build();

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_login_confirm -> {
                val checkBox = findViewById<CheckBox>(R.id.checkbox_law)
                // The box is checked first, so an unticked box shows the agreement reminder even
                // when the phone field is empty.
                if (checkBox.isChecked) {
                    val phone = findViewById<EditText>(R.id.edt_login_phone).text.toString()
                    // Only emptiness is checked, so text of just spaces is still passed on.
                    if (TextUtils.isEmpty(phone)) {
                        ToastUtil.show(this, "请输入手机号")
                        return
                    }
                    val intent = Intent(this, VerificationCodeActivity::class.java)
                    intent.putExtra("phoneNum", phone)
                    startActivityForResult(intent, 100)
                } else {
                    ToastUtil.show(this, "请阅读并同意《用户协议》《隐私政策》")
                }
            }
        }
    }

    // Null until the service connects and never cleared on disconnect, so every use guards against
    // null.
    private var myBinder: LocationService.MyBinder? = null
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        myBinder = service as LocationService.MyBinder
    }

    override fun onServiceDisconnected(name: ComponentName?) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A fine location grant from the request made in onCreate restarts the updates as above.
        if (requestCode == 2 && permissionUtils!!.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            myBinder?.stopLocation()
            myBinder?.startLocation()
        }
    }

    override fun onDestroy() {
        // Ends this binding only; the started service is not stopped here.
        unbindService(this)
        super.onDestroy()
    }

    // Both codes must be 100. Any other outcome, such as a back press, leaves login open.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //验证完成
        if (requestCode == 100 && resultCode == 100) {
            finish()
        }
    }
}
