/*
 * Shows a splash screen that starts MainActivity after a short delay, gated by a one-time
 * agreement dialog. onCreate first drops a duplicate launcher start, styles the status bar, then
 * reads the "xmlacceptAgreement" preference to decide whether to show AgreementDialog or schedule
 * splashhandler at once. Accepting the dialog schedules the same runnable and stores the flag;
 * declining closes the activity. The shared handler carries the delayed runnable, and onDestroy
 * clears it.
 */
package com.xml.changebattery.ui.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.xml.changebattery.R
import com.xml.changebattery.ui.pop.AgreementDialog
import com.xml.changebattery.util.PreferencesUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

class LaunchActivity : BaseActivity() {
    /**
     * Bound to the main thread's looper, so splashhandler runs on the UI thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        if (!this.isTaskRoot) { //不是任务栈根部时，从桌面再次启动则直接结束
            val mainIntent = intent
            if (mainIntent != null) {
                val action = mainIntent.action
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                    finish()
                    return

                }
            }
        }

        XStatusBarHelper.forceFitsSystemWindows(this)
        XStatusBarHelper.immersiveStatusBar(this)
        XStatusBarHelper.setStatusBarDarkMode(this)

        Log.d(this.javaClass.name, "==onCreate: " + System.currentTimeMillis())


        // The default true means a fresh install shows the dialog; the value flips to false only
        // after agreement, so a declined dialog reappears on the next launch.
        var isFirstInApp = PreferencesUtil.getBooleanPreferences(this, "xmlacceptAgreement", true)
        if (isFirstInApp) {
            var dialog: AgreementDialog = AgreementDialog(this)
            dialog.show()
            dialog.setOnDismissListener { di ->
                if (dialog.isAgree) {
                    // With a 2000 ms delay, the runnable fires two seconds after the dialog
                    // closes.
                    handler.postDelayed(splashhandler(), 2000)
                    PreferencesUtil.setPreferences(this, "xmlacceptAgreement", false)
                } else {
                    this@LaunchActivity.finish()
                }
            }
        } else {
            handler.postDelayed(splashhandler(), 2000)
        }
    }

    override fun onDestroy() {
        // Dropping every pending message stops a queued splashhandler from starting MainActivity
        // after this activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    inner class splashhandler : Runnable {
        override fun run() {
            Log.d(this.javaClass.name, "==runnable: " + System.currentTimeMillis())
            if (isLogin()) {
                var intent = Intent(this@LaunchActivity, MainActivity::class.java)
                // Only this logged-in branch passes the launch intent's "flag" extra on to
                // MainActivity.
                intent.putExtra("flag", getIntent().getStringExtra("flag"))
                this@LaunchActivity.startActivity(intent)
            } else {
                val isStart: Boolean =
                    PreferencesUtil.getBooleanPreferences(this@LaunchActivity, "xmlwelcome_first", true)
                if (isStart) {
                    this@LaunchActivity.startActivity(Intent(this@LaunchActivity, MainActivity::class.java))
                } else {
                    this@LaunchActivity.startActivity(Intent(this@LaunchActivity, MainActivity::class.java))
                }
            }
            Log.d(this.javaClass.name, "==runnableFinish: " + System.currentTimeMillis())
            // Finishing here keeps Back in MainActivity from returning to the splash screen.
            this@LaunchActivity.finish()
        }

        /**
         * 是否登录
         */
        fun isLogin(): Boolean {
            return PreferencesUtil.getBooleanPreferences(this@LaunchActivity, "xmlhasLogin", false)
        }
    }

}
