/*
 * Binds each nearby station to one row of the station list. For every row it fills the name,
 * distance, battery count, address, phone, return-policy notice and opening hours. The map button
 * does not navigate by itself: it packs the user's position and the station's position into a
 * Bundle and posts it on EventBus as a type 0 StationActivityEvent. StationListActivity receives
 * that event and opens the map-choice dialog.
 */
package com.xml.changebattery.ui.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.amap.api.maps.model.LatLng
import com.xml.changebattery.R
import com.xml.changebattery.common.Common
import com.xml.changebattery.http.bean.StationBean
import com.xml.changebattery.ui.view.TagView
import com.xml.changebattery.util.SpannableUtil
import com.xml.changebattery.wrapper.BaseAdapterWrapper

import org.greenrobot.eventbus.EventBus

/**
 * 类说明：站点列表适配器
 */
class StationAdapter(mContext: Context, list_adapter: List<StationBean>) : BaseAdapterWrapper<StationBean, StationAdapter.StationHolder>(mContext, list_adapter) {


    /**
     * Inflates without attaching to the parent, so the ListView can place the row itself.
     */
    override fun createHolder(parent: ViewGroup, viewType: Int): StationHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_station_list, parent, false)
        return StationHolder(view)
    }

    inner class StationHolder(itemView: View) : BaseHolder(itemView) {
    }


    override fun handleItemView(holder: StationHolder?, itemData: StationBean?, position: Int) {
        holder?.itemView?.findViewById<TagView>(R.id.txt_station_name)?.text = itemData?.storeName
        // The distance is shown in metres with no rounding or unit conversion.
        holder?.itemView?.findViewById<TagView>(R.id.txt_station_distance)?.text = String.format("%s米", itemData?.distance)
        // Only the battery count inside the sentence gets the fixed color; the rest of the text
        // keeps the view's default color.
        holder?.itemView?.findViewById<TextView>(R.id.txt_station_batteryNum)?.text = SpannableUtil.changePartTextColor("可换电池${itemData?.powerNum}块", Color.parseColor("#5D8AFF"), itemData?.powerNum?.toString())
        holder?.itemView?.findViewById<TextView>(R.id.txt_station_address)?.text = itemData?.address
        holder?.itemView?.findViewById<TextView>(R.id.txt_station_phone)?.text = itemData?.serviceTel
        // A store type of 1 means batteries must be returned at a staffed station. Any other type,
        // or a missing item, gets the message that returns are allowed here.
        if (itemData?.storeType == 1) {
            holder?.itemView?.findViewById<TextView>(R.id.txt_station_status)?.text = "如需归还电池请前往人工站点"
        } else {
            holder?.itemView?.findViewById<TextView>(R.id.txt_station_status)?.text = "此站点可以归还电池"
        }

        // Both branches set visibility because rows are reused: a row hidden for one station must
        // be shown again for the next. Either time missing hides the whole line.
        if (TextUtils.isEmpty(itemData?.openEndTime) || TextUtils.isEmpty(itemData?.openStartTime)) {
            holder?.itemView?.findViewById<TextView>(R.id.txt_station_workTime)?.visibility = View.GONE
        } else {
            holder?.itemView?.findViewById<TextView>(R.id.txt_station_workTime)?.visibility = View.VISIBLE
            holder?.itemView?.findViewById<TextView>(R.id.txt_station_workTime)?.text = String.format("周一至周日%s-%s", itemData?.openStartTime, itemData?.openEndTime)
        }
        holder?.itemView?.findViewById<TagView>(R.id.btn_station_checkInMap)?.setOnClickListener {
            // The station and the user's position are read when the button is clicked, not when
            // the row is bound. The station comes from the adapter's current list at this
            // position.
            val bean = list_adapter[position]
            val bundle = Bundle()
            bundle.putParcelable("startPoint", LatLng(Common.LAT, Common.LON))
            bundle.putParcelable("endPoint", LatLng(bean.lat, bean.lon))
            bundle.putString("startName", "我的位置")//出发地
            bundle.putString("endName", bean.storeName)//目的地
            // Type 0 is the only event type the activity handles.
            EventBus.getDefault().post(StationListActivity.StationActivityEvent(0, bundle))
        }
    }

}
