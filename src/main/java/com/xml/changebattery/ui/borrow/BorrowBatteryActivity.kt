/*
 * Screen that only loads the activity_borrow_battery layout when it is created, after
 * BaseActivity's own setup.
 */
package com.xml.changebattery.ui.borrow

import android.os.Bundle

import com.xml.changebattery.R
import com.xml.changebattery.wrapper.BaseActivity

class BorrowBatteryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_borrow_battery)
    }
}
