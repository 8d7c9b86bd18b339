/*
 * Shows a static about screen whose two rows each open GeneralWebViewActivity, passing a page
 * address under the "url" extra and a heading under the "title" extra. No state is kept between
 * taps.
 */
package com.xml.changebattery.ui.main.activity

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import com.xml.changebattery.R
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

/**
 * 功能： 关于我们
 */
class AboutUsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        XStatusBarHelper.tintStatusBar(this@AboutUsActivity, getColorFromId(R.color.black), 0f)
        // Each tap builds a fresh Intent with its own extras, so the two rows never share or
        // overwrite each other's values and can be tapped any number of times.
        findViewById<RelativeLayout>(R.id.rl_user_agreement).setOnClickListener {
            startActivity(Intent(this@AboutUsActivity, GeneralWebViewActivity::class.java).apply {
                putExtra("url", "https://static.example/batteryApph5/rule/register.html")
                putExtra("title", "用户协议")
            })
        }
        findViewById<RelativeLayout>(R.id.rl_privacy_agreement).setOnClickListener {
            startActivity(Intent(this@AboutUsActivity, GeneralWebViewActivity::class.java).apply {
                putExtra("url", "https://static.example/batteryApph5/rule/privacy.html")
                putExtra("title", "隐私政策")
            })
        }
    }


}
