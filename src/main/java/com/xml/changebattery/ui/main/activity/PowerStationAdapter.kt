/*
 * Binds station records to list rows showing name, address, distance in kilometres and an optional
 * company tag. The list is held as a public mutable property, and the hosting activity clears and
 * refills it before notifying the adapter. Tapping a row's map button builds a route Bundle and
 * posts it over EventBus as a type-0 StationActivityEvent. PowerStationActivity handles that event
 * and shows the map chooser.
 */
package com.xml.changebattery.ui.main.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.amap.api.maps.model.LatLng
import com.xml.changebattery.R
import com.xml.changebattery.common.Common
import com.xml.changebattery.http.bean.StationBean
import com.xml.changebattery.ui.view.TagView

import org.greenrobot.eventbus.EventBus

/**
 * list_adapter defaults to an empty mutable list. Binding and counting assert it is non-null, so
 * passing null explicitly fails on the first layout pass.
 */
class PowerStationAdapter(val mContext: Context, val list_adapter: MutableList<StationBean>? = mutableListOf()) : RecyclerView.Adapter<PowerStationAdapter.PowerStationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PowerStationViewHolder {
        return PowerStationViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_power_station, parent, false))
    }

    override fun getItemCount(): Int {
        return list_adapter!!.size
    }

    override fun onBindViewHolder(holder: PowerStationViewHolder, position: Int) {
        holder?.station_name?.setText(list_adapter!![position].storeName)
        holder?.station_address?.setText(list_adapter!![position].address)
        // distance arrives in metres and is shown in km, e.g. 1500 becomes "1.5KM".
        holder?.station_meter?.text="${list_adapter!![position].distance!!.toDouble() / 1000}KM"
        // The listener uses the position captured at bind time, which is the row bound most
        // recently into this holder.
        holder?.btn_map?.setOnClickListener {
            list_adapter!![position].apply {
                val bundle = Bundle().apply {
                    // The start point is the shared Common location, not the place picked on the
                    // station screen. LatLng takes latitude first, so values go in as latitude,
                    // longitude.
                    putParcelable("startPoint", LatLng(Common.LAT, Common.LON))
                    putParcelable("endPoint", LatLng(lat, lon))
                    putString("startName", "我的位置")
                    putString("endName", storeName)
                }
                // Event type 0 is the only type PowerStationActivity handles; it opens
                // ChooseMapDialog with this Bundle.
                EventBus.getDefault().post(PowerStationActivity.StationActivityEvent(0, bundle))
            }
        }
        // Holders are reused, so every branch sets visibility explicitly. "0" and unknown flags
        // hide the tag, "1" and "2" each set their own text, colour and background.
        if ("0" == list_adapter!![position].companyFlag) {
            holder!!.station_type.visibility = View.GONE
        } else if ("1" == list_adapter[position].companyFlag) {
            holder!!.station_type.visibility = View.VISIBLE
            holder.station_type.text = "无限续航"
            holder.station_type.setTextColor(mContext.resources.getColor(R.color.blue))
            holder.station_type.setBackgroundResource(R.drawable.wxxh)
        } else if ("2" == list_adapter[position].companyFlag) {
            holder!!.station_type.visibility = View.VISIBLE
            holder.station_type.text = "漫游合作"
            holder.station_type.setTextColor(mContext.resources.getColor(R.color.orangeFontColor))
            holder.station_type.setBackgroundResource(R.drawable.myhz)
        } else {
            holder!!.station_type.visibility = View.GONE
        }
    }

    /**
     * Each holder looks up its views once, and onBindViewHolder reuses them across rebinds.
     */
    inner class PowerStationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val station_meter: TextView = itemView.findViewById(R.id.tv_tv_station_meter)
        val station_address: TextView = itemView.findViewById(R.id.tv_tv_station_address)
        val station_name: TextView = itemView.findViewById(R.id.tv_station_name)
        val btn_map: TagView = itemView.findViewById(R.id.btn_map)
        var station_type: TextView = itemView.findViewById(R.id.station_type)
    }
}
