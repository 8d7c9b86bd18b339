/*
 * Every screen that extends this class registers itself with ActivityUtil in onCreate and removes
 * itself in onDestroy. On each creation it starts LocationService if that service is not already
 * running. It forwards permission results to one optional callback and manages a single reusable
 * loading dialog. It also implements the title bar callback with an empty right-button handler.
 */
package com.xml.changebattery.wrapper

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import com.xml.changebattery.service.LocationService
import com.xml.changebattery.ui.pop.LoadingDialog
import com.xml.changebattery.ui.view.BatteryTitleBar
import com.xml.changebattery.util.ActivityUtil
import com.xml.changebattery.util.Util

/**
 * 这是一个BaseActivity，所有新建的Activity都应该继承于它
 */
open class BaseActivity : FragmentActivity(), BatteryTitleBar.TitleBarCallback {
    val ACTIVITY_RESULT_SUC = -111

    private var loadingDialog: LoadingDialog? = null

    var permissionResultCallback: OnPermissionResultCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtil.addActivity(this)
        // The check runs in every subclass's onCreate, so the service is started at most once
        // while it keeps running.
        if (!Util.isServiceRunning(this, LocationService::class.java.name)) {
            // From API 26 the platform expects a service started with startForegroundService to
            // call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, LocationService::class.java))
            } else {
                startService(Intent(this, LocationService::class.java))
            }
        }
    }

    fun getColorFromId(colorId: Int) = ContextCompat.getColor(this, colorId)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This is a single slot, so only the last assigned callback hears results, and only after
        // the framework's own handling.
        permissionResultCallback?.onPermissionResult(requestCode, permissions, grantResults)
    }

    override fun onRightBtnClick() {
        //子Activity需要点击事件的时候，就自己覆盖这个方法
    }

    fun showLoading() {
        // The dialog is created on first use and reused afterwards, always shown under the tag
        // "loadingDialog".
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog()
        }
        loadingDialog?.show(supportFragmentManager, "loadingDialog")
    }

    fun dismissLoading() {
        // This does nothing unless the dialog has been created and is showing, so calling it early
        // or twice is harmless.
        if (loadingDialog != null && loadingDialog?.dialog != null && loadingDialog?.dialog?.isShowing!!) {
            loadingDialog?.dismiss()
        }
    }

    override fun onDestroy() {
        // The activity is removed from ActivityUtil before the framework tears it down.
        ActivityUtil.removeActivity(this)
        super.onDestroy()
    }

    interface OnPermissionResultCallback {
        fun onPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    }
}
