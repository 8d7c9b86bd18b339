/*
 * System settings screen. It runs only the base activity's onCreate and sets no layout.
 */
package com.xml.changebattery.ui.main.activity

import android.os.Bundle

import com.xml.changebattery.wrapper.BaseActivity

//system setting
class SetPageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

}
