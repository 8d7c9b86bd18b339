package com.xml.changebattery.ui.pop

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.amap.api.maps.model.LatLng
import com.xml.changebattery.R
import com.xml.changebattery.util.ToastUtil

/**
 * Offers the map apps installed on the device and hands the station to the chosen one.
 * Arguments: "startPoint" and "endPoint" (LatLng), "startName" and "endName".
 */
class ChooseMapDialog : DialogFragment() {

    /**
     * The map apps looked for, in the order they are offered: package name to label.
     */
    private val mapApps = linkedMapOf(
            "com.autonavi.minimap" to "高德地图",
            "com.baidu.BaiduMap" to "百度地图",
            "com.tencent.map" to "腾讯地图"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_choose_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val installed = mapApps.filterKeys { isInstalled(it) }
        // With no map app there is nothing to offer: say so and close at once.
        if (installed.isEmpty()) {
            ToastUtil.show(context, "请先安装地图应用")
            dismissAllowingStateLoss()
            return
        }
        val container = view.findViewById<LinearLayout>(R.id.ly_chooseMap_apps)!!
        val rowHeight = (48 * resources.displayMetrics.density).toInt()
        for ((packageName, label) in installed) {
            val row = TextView(context)
            row.text = label
            row.gravity = Gravity.CENTER
            row.textSize = 16f
            row.setTextColor(resources.getColor(R.color.blue))
            row.setOnClickListener {
                startRoute(packageName)
                dismiss()
            }
            container.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight))
        }
        view.findViewById<TextView>(R.id.btn_chooseMap_cancel)!!.setOnClickListener { dismiss() }
    }

    private fun isInstalled(packageName: String): Boolean {
        return try {
            context!!.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Opens the destination in the chosen app with a geo: uri. The start point is always the
     * user's own position ("我的位置"), which every map app starts its route from by itself.
     */
    private fun startRoute(packageName: String) {
        val endPoint = arguments?.getParcelable<LatLng>("endPoint") ?: return
        val endName = arguments?.getString("endName") ?: ""
        val point = "${endPoint.latitude},${endPoint.longitude}"
        val uri = Uri.parse("geo:$point?q=$point(${Uri.encode(endName)})")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage(packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
