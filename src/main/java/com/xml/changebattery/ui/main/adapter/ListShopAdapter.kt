/*
 * Lists ChoosePowerStationActivity.MachineOrder groups in a RecyclerView, one row per group. Each
 * row shows the group's key as a title and a two-column GridView of stations parsed from the
 * group's JSON value string. Tapping a grid cell marks that station as selected within its group,
 * redraws the grid and passes the station's storeName and storeId to the StationItemClickListener.
 * The listener must be set before any tap.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.TextView

import com.alibaba.fastjson.JSONArray
import com.xml.changebattery.R
import com.xml.changebattery.http.bean.CityListBean
import com.xml.changebattery.ui.main.ChoosePowerStationActivity

class ListShopAdapter(var mContext: Context) : RecyclerView.Adapter<ListShopAdapter.ListShopViewHolder>() {
    private var itemClickListener: StationItemClickListener? = null
    private var machineOrderlist: ArrayList<ChoosePowerStationActivity.MachineOrder>? = ArrayList()
    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list appear
     * only after another setData call.
     */
    fun setData(listData: ArrayList<ChoosePowerStationActivity.MachineOrder>) {
        machineOrderlist!!.clear()
        machineOrderlist!!.addAll(listData)
        notifyDataSetChanged()
    }

    fun setStationItemClickListener(itemClickListener: StationItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListShopViewHolder {
        return ListShopViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_choose_power_station, parent, false))
    }

    override fun getItemCount(): Int {
        return machineOrderlist!!.size
    }

    override fun onBindViewHolder(holder: ListShopViewHolder, position: Int) {
        holder!!.tvcompany.text = machineOrderlist!![position].key
        holder.stationgridLyout.numColumns = 2
        val array: JSONArray = JSONArray.parseArray(machineOrderlist!![position].value)
        // Each bind parses a fresh list from the JSON string, so isSelect flags changed by taps
        // live only in this list and not in machineOrderlist.
        val userList: List<CityListBean.ListBean>? = JSONArray.parseArray(machineOrderlist!![position].value, CityListBean.ListBean::class.java) as List<CityListBean.ListBean>
        val adapter = ModulseAdapter(mContext)
        holder.stationgridLyout.adapter = adapter
        adapter.setData(userList!!)
        // The lambda's position is the tapped cell's index in the grid, not the row index.
        holder.stationgridLyout.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            for (station in userList!!) {
                station.isSelect = false
            }
            userList[position].isSelect = true
            adapter.notifyDataSetChanged()
            itemClickListener!!.onItemClickListener(userList[position].storeName, userList[position].storeId)
        }
    }

    interface StationItemClickListener {
        fun onItemClickListener(stationName: String, stationId: String)
    }

    inner class ListShopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvcompany: TextView
        var stationgridLyout: GridView

        init {
            stationgridLyout = itemView!!.findViewById(R.id.gridview)
            tvcompany = itemView.findViewById(R.id.tv_company)
        }
    }
}
