package com.xml.changebattery.ui.pop

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xml.changebattery.R

/**
 * The progress indicator BaseActivity shows while a request runs; only dismiss() closes it.
 */
class LoadingDialog : DialogFragment() {

    /**
     * True from show() until the fragment manager has added this dialog (show only commits).
     */
    private var showPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showPending = false
        // Back press and outside touches do not close it; the request's end does.
        isCancelable = false
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_loading, container, false)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // BaseActivity reuses one instance; a second showLoading while it is shown (or about to
        // be) would add the same fragment twice, which the fragment manager refuses.
        if (isAdded || showPending) {
            return
        }
        showPending = true
        super.show(manager, tag)
    }
}
