package com.xml.changebattery.ui.pop

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button

import com.xml.changebattery.R

/**
 * The user agreement shown on the first start. Either button dismisses it; isAgree tells the
 * dismiss listener which one was pressed.
 */
class AgreementDialog(context: Context) : Dialog(context) {

    var isAgree = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_agreement)
        // Only the two buttons close it, so the choice is always an explicit one.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<Button>(R.id.btn_agreementDialog_agree)!!.setOnClickListener {
            isAgree = true
            dismiss()
        }
        findViewById<Button>(R.id.btn_agreementDialog_disagree)!!.setOnClickListener {
            isAgree = false
            dismiss()
        }
    }
}
