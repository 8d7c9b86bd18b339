package com.xml.changebattery.ui.pop

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.xml.changebattery.R
import com.xml.changebattery.ui.main.ChoosePowerStationActivity
import com.xml.changebattery.ui.main.ScanQRCodeActivity

/**
 * The two ways to pay a deposit: scan a station's code (the scanner then opens
 * PayDepositActivity with it) or pick a station from the list.
 */
class ChoosePayCashPledgeDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_choose_pay_cash_pledge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_payCashPledge_scan)!!.setOnClickListener {
            // isScanCabinet false makes the scanner go on to PayDepositActivity, not to a borrow.
            val intent = Intent(context, ScanQRCodeActivity::class.java)
            intent.putExtra("isScanCabinet", false)
            startActivity(intent)
            dismiss()
        }
        view.findViewById<Button>(R.id.btn_payCashPledge_choose)!!.setOnClickListener {
            startActivity(Intent(context, ChoosePowerStationActivity::class.java))
            dismiss()
        }
        view.findViewById<TextView>(R.id.btn_payCashPledge_cancel)!!.setOnClickListener { dismiss() }
    }
}
