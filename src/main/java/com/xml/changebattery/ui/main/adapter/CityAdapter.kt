/*
 * Lists CityBean.DataBean entries, and each row's TextView shows cityName with its selected state
 * taken from the bean's select flag. setData stores the given list and redraws. getView inflates
 * item_city only when no view is given to reuse, and keeps the TextView in a tagged ViewHolder so
 * later binds skip the lookup.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.xml.changebattery.R
import com.xml.changebattery.http.bean.CityBean

class CityAdapter(private val mContext: Context) : BaseAdapter() {
    private var list_adapter: List<CityBean.DataBean>? = null
    override fun getItem(position: Int): Any {
        return list_adapter!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        // Until setData is called the count is 0, so getItem and getView are not asked for
        // rows.
        return if (list_adapter != null) {
            list_adapter!!.size
        } else {
            0
        }
    }

    fun setData(list_adapter: List<CityBean.DataBean>) {
        // The list is kept by reference. If a bean's select flag is changed in the caller's list
        // and notifyDataSetChanged is called, the next bind of that row shows the change.
        this.list_adapter = list_adapter
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_city, null)
            holder = ViewHolder()
            holder.textView = convertView.findViewById(R.id.tv_station)
            convertView.setTag(holder)
        } else {
            // The tag was set when this view was first inflated, so it always holds this adapter's
            // ViewHolder.
            holder = convertView.tag as ViewHolder
        }
        holder.textView.text = list_adapter!![position].cityName
        // The selected state is set on every bind, so a recycled row never keeps the previous
        // city's highlight.
        holder.textView.isSelected = list_adapter!![position].select
        return convertView!!
    }

    internal class ViewHolder {
        lateinit var textView: TextView
    }

}
