/*
 * A BaseAdapter over a list of strings that init sets to an empty list and that nothing in this
 * class changes. getCount and getItem read that list. getView inflates item_coupon only when no
 * view is given to reuse, and tags it with an empty ViewHolder.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.xml.changebattery.R
import java.util.ArrayList

class ChoiceLocationAdapter(var mContext: Context) : BaseAdapter() {
    private var list_adper: List<String>?

    override fun getItem(position: Int): Any {
        return list_adper!![position]
    }

    /**
     * The id is the row position itself.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list_adper!!.size
    }

    /**
     * A reused view already carries its ViewHolder in its tag. A new one is inflated against the
     * parent without being attached to it.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_coupon, parent, false)
            holder = ViewHolder()
            convertView.setTag(holder)
        } else {
            holder = convertView.getTag() as ViewHolder
        }
        return convertView!!
    }

    internal class ViewHolder {
    }

    init {
        list_adper = ArrayList()
    }
}
