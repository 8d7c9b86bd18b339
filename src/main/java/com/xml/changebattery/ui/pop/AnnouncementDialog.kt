package com.xml.changebattery.ui.pop

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.xml.changebattery.R

/**
 * Shows the advert picture given under the "imageUrl" argument; the close button dismisses it.
 */
class AnnouncementDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_announcement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The window itself stays transparent so only the picture and the close button show.
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        val imageUrl = arguments?.getString("imageUrl")
        Glide.with(this).load(imageUrl).into(view.findViewById<ImageView>(R.id.img_announcementDialog_image)!!)
        view.findViewById<ImageButton>(R.id.btn_announcementDialog_close)!!.setOnClickListener { dismiss() }
    }
}
