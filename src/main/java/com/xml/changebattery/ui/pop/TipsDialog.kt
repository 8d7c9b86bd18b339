/*
 * Shows a tip dialog that cannot be cancelled. Its content, optional title and optional button
 * label come from the fragment arguments under the keys "content", "title" and "btnText". A caller
 * registers a ChooseCallBack through chooseCallBack. The confirm button runs that callback and
 * then dismisses the dialog, while the close image button only dismisses it.
 */
package com.xml.changebattery.ui.pop

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.xml.changebattery.R

class TipsDialog : DialogFragment() {

    private var chooseCallBack: ChooseCallBack? = null

    interface ChooseCallBack {
        fun choose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_tips, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches do not dismiss the dialog, so only the two buttons can
        // close it.
        isCancelable = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tv = this.view!!.findViewById<TextView>(R.id.txt_tipsDialog_content)
        // Arguments must be set before the dialog is shown, or the !! throws here.
        tv.text = arguments!!.getString("content")
        var btnText = arguments!!.getString("btnText")
        // An empty or absent label keeps the button text defined in the layout.
        if (!TextUtils.isEmpty(btnText)) {
            val btn = this.view!!.findViewById<Button>(R.id.btn_tipsDialog_confirm)
            btn.text = btnText
        }
        val title = arguments!!.getString("title")
        // An empty or absent title keeps the layout's own title text.
        if (!TextUtils.isEmpty(title)) {
            val titleView = this.view!!.findViewById<TextView>(R.id.txt_tipsDialog_title)
            titleView.text = title
        }
        // The callback field is read at click time, so it can be registered any time before the
        // click. With no callback set, the button only dismisses.
        this.view!!.findViewById<Button>(R.id.btn_tipsDialog_confirm)
                .setOnClickListener { _ ->
                    if (chooseCallBack != null) {
                        chooseCallBack!!.choose()
                    }
                    dismiss()
                }
        this.view!!.findViewById<ImageButton>(R.id.btn_close)
                .setOnClickListener { dismiss() }
    }

    fun chooseCallBack(chooseCallBack: ChooseCallBack) {
        this.chooseCallBack = chooseCallBack
    }
}
