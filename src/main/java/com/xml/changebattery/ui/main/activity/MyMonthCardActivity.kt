/*
 * Hosts two card fragments in one container and switches between them from a two-tab bar. Both
 * fragments are added once, tagged "borrow" and "recharge", and after that are only shown or
 * hidden, so each keeps its own state while the other tab is active. onCreate sets up the fragment
 * fields before attaching the tab listener, and selectTab depends on them being set.
 */
package com.xml.changebattery.ui.main.activity

import android.os.Bundle

import com.flyco.tablayout.listener.OnTabSelectListener
import com.xml.changebattery.R
import com.xml.changebattery.ui.main.BorrowElectricCardFragment
import com.xml.changebattery.ui.main.RechargeElectricCardFragment
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity
import kotlinx.android.synthetic.main.activity_mymonth_card.*

class MyMonthCardActivity : BaseActivity() {

    // Set in onCreate, either from the fragment manager by tag or newly built. selectTab
    // dereferences both with !!.
    var borrowElectricCardFragment: BorrowElectricCardFragment? = null
    var rechargeElectricCardFragment: RechargeElectricCardFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mymonth_card)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        commontab.setTabData(listOf("借电卡","充电卡").toTypedArray())
        val beginTransaction = supportFragmentManager.beginTransaction()
        // On a recreation (rotation, process restore) the fragment manager has already restored
        // both fragments, so those are reused instead of adding new copies beside them.
        borrowElectricCardFragment = supportFragmentManager.findFragmentByTag("borrow") as BorrowElectricCardFragment? ?: BorrowElectricCardFragment()
        rechargeElectricCardFragment = supportFragmentManager.findFragmentByTag("recharge") as RechargeElectricCardFragment? ?: RechargeElectricCardFragment()
        // Adding only on a fresh start avoids duplicate fragments, because after recreation the
        // restored ones are already attached.
        if (savedInstanceState == null) {
            beginTransaction.add(R.id.container_manage,borrowElectricCardFragment!!,"borrow")
            beginTransaction.add(R.id.container_manage,rechargeElectricCardFragment!!,"recharge")
        }
        // Whatever was restored, the borrow fragment is shown at start, matching tab index 0.
        beginTransaction.show(borrowElectricCardFragment!!)
        beginTransaction.hide(rechargeElectricCardFragment!!)
        beginTransaction.commit()


        commontab.setOnTabSelectListener(object : OnTabSelectListener{
            override fun onTabSelect(position: Int) {
                selectTab(position)
            }

            // Reselecting the current tab does nothing.
            override fun onTabReselect(position: Int) {

            }

        })
    }

    private fun selectTab(position: Int) {
        val beginTransaction = supportFragmentManager.beginTransaction()
        // Index 0 shows the borrow fragment. Every other index shows the recharge fragment, which
        // covers the two tabs set above.
        when(position){
            0 -> {
                beginTransaction.show(borrowElectricCardFragment!!)
                beginTransaction.hide(rechargeElectricCardFragment!!)
            }
            else -> {
                beginTransaction.show(rechargeElectricCardFragment!!)
                beginTransaction.hide(borrowElectricCardFragment!!)
            }
        }
        beginTransaction.commit()
    }
}
