/*
 * Shows a list of stores as one text row per bean, with each row's selected state taken from the
 * bean's isSelect flag. setData replaces the whole list and redraws, and rows are recycled through
 * a ViewHolder kept in each view's tag.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.xml.changebattery.R
import com.xml.changebattery.http.bean.CityListBean

/**
 * 门店列表的adapter
 * */
class ModulseAdapter(private val mContext: Context) : BaseAdapter() {
    private var list_adapter: List<CityListBean.ListBean>? = null

    init {
        list_adapter = ArrayList<CityListBean.ListBean>()
    }


    override fun getItem(position: Int): Any {
        return list_adapter!![position]
    }


    override fun getItemId(position: Int): Long {
        return position.toLong()

    }

    override fun getCount(): Int {
        // A null list counts as 0 rows, though setData itself only accepts a non-null list.
        return if (list_adapter != null) list_adapter!!.size else 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        val holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_modules, null)
            holder = ViewHolder()
            holder.textView = view!!.findViewById(R.id.textView)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        holder.textView!!.text = list_adapter!![position].storeName
        val storeId: String = list_adapter!![position].storeId
        // Selection is read from the bean on every bind, so a change to isSelect shows only after
        // the adapter is notified, for instance through setData.
        holder.textView!!.isSelected = list_adapter!![position].isSelect
        return view
    }

    fun setData(list_adapter: List<CityListBean.ListBean>) {
        this.list_adapter = list_adapter
        notifyDataSetChanged()
    }

    internal class ViewHolder {
        var textView: TextView? = null
    }
}
