/*
 * Shows power types as tappable text items, with at most one selected at a time. setData replaces
 * the list and refreshes the view. getView binds each name and selection state. A tap clears
 * isSelect on every bean, marks the tapped one, redraws the list, and passes its deposit cost and
 * type id to the listener set through setStationItemClickListener. Selection is kept in the beans
 * rather than in the views, so recycled rows show the right state.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.xml.changebattery.R
import com.xml.changebattery.http.bean.DepositAndCardBean

class BatteryAdapter(private val mContext: Context) : BaseAdapter() {
    /**
     * Starts as an empty list, so getCount returns 0 before setData is called.
     */
    private var list_adapter: List<DepositAndCardBean.DataBean.PowerTypeListBean>? = ArrayList()

    private var itemClickListener: StationItemClickListener? = null

    /**
     * The holder is created when a row is inflated and kept in the view's tag, so recycled rows
     * skip findViewById.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_battery, null)
            holder = ViewHolder()
            holder.textView = convertView!!.findViewById(R.id.tv_card)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        holder.textView!!.text = list_adapter!![position].powerSpecName
        // The click listener is reassigned on every bind, so a recycled view always captures its
        // current position.
        holder.textView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                for (bean in list_adapter!!) {
                    bean.isSelect = false
                }
                list_adapter!![position].isSelect = true
                notifyDataSetChanged()
                // A listener must be set before any tap, because it is dereferenced with !!.
                itemClickListener!!.onItemClickListener(list_adapter!![position].powerDepositCost, list_adapter!![position].powerTypeId)
            }
        })
        holder.textView!!.isSelected = list_adapter!![position].isSelect
        return convertView
    }

    override fun getItem(position: Int): Any {
        return list_adapter?.get(position)!!
    }

    /**
     * The position serves as the id, so ids refer to different beans after setData replaces the
     * list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return if (list_adapter == null) 0 else list_adapter!!.size
    }

    /**
     * 填充
     */
    fun setData(list_adapter: List<DepositAndCardBean.DataBean.PowerTypeListBean>) {
        // The caller's list is stored as given, so selection changes made on taps are written into
        // the caller's beans.
        this.list_adapter = list_adapter
        notifyDataSetChanged()
    }

    internal class ViewHolder {
        var textView: TextView? = null
    }

    interface StationItemClickListener {
        fun onItemClickListener(depositCost: String, powerTypeId: String)
    }

    fun setStationItemClickListener(itemClickListener: StationItemClickListener) {
        this.itemClickListener = itemClickListener
    }
}
