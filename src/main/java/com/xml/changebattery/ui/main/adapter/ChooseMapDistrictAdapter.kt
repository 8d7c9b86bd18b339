/*
 * Backs a list of map search results: each row shows a PoiItem's title and snippet, and the whole
 * list is swapped at once through notifyDataSetChanged(list). Rows handed back as convertView are
 * reused.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.amap.api.services.core.PoiItem
import com.xml.changebattery.R

/**
 * Rows of places found by ChoiceLocationActivity: the name and its address.
 */
class ChooseMapDistrictAdapter(var mContext: Context, list: List<PoiItem>?) : BaseAdapter() {
    /**
     * A null list at construction becomes an empty one, so getCount returns 0 instead of failing.
     */
    private var list: List<PoiItem> = list ?: listOf()

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A reused row only has its two texts overwritten, so recycled rows skip inflation.
        val view = convertView ?: LayoutInflater.from(mContext).inflate(R.layout.item_map_district, parent, false)
        val item = list[position]
        view.findViewById<TextView>(R.id.txt_mapDistrict_title)!!.text = item.title
        view.findViewById<TextView>(R.id.txt_mapDistrict_address)!!.text = item.snippet
        return view
    }

    /**
     * Replaces the rows with list and redraws them.
     */
    fun notifyDataSetChanged(list: List<PoiItem>) {
        this.list = list
        notifyDataSetChanged()
    }
}
