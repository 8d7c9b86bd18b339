/*
 * Shows TransactionBean records as item_transaction_detail rows: amount, type name, time and
 * payment message. The message text is colored from the bean's hex color. Rows are recycled
 * through a TransactionViewHolder stored in each view's tag. setData replaces the backing list,
 * addData appends to the current one, and both call notifyDataSetChanged so the list redraws.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.xml.changebattery.R
import com.xml.changebattery.http.bean.TransactionBean

class TransactionDetailAdapter(var mContext: Context) : BaseAdapter() {
    /**
     * Starts empty, so getCount is 0 until setData or addData supplies items.
     */
    private var list_adapter = ArrayList<TransactionBean>()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        val holder: TransactionViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_transaction_detail, parent, false)
            holder = TransactionViewHolder()
            holder.tv_amount = convertView!!.findViewById(R.id.tv_amount)
            holder.tv_classify = convertView.findViewById(R.id.tv_classify)
            holder.tv_time = convertView.findViewById(R.id.tv_time)
            holder.tv_payType = convertView.findViewById(R.id.tv_payType)
            // The holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.tag = holder


        } else {
            holder = convertView.tag as TransactionViewHolder

        }
        holder.tv_amount!!.text = list_adapter[position].transCost
        holder.tv_classify!!.text = list_adapter[position].transTypeName
        holder.tv_time!!.text = list_adapter[position].transTime
        holder.tv_payType!!.text = list_adapter[position].payMsg
        // The color comes without "#", e.g. "333333" becomes "#333333"; a malformed value makes
        // parseColor throw. A null color gives the layout's main_font color.
        if (list_adapter[position].color != null) {
            holder.tv_payType!!.setTextColor(Color.parseColor("#" + list_adapter[position].color))
        } else {
            // Both branches set a color, so a recycled row never keeps a color from an earlier
            // transaction.
            holder.tv_payType!!.setTextColor(ContextCompat.getColor(mContext, R.color.main_font))
        }

        return convertView
    }

    override fun getItem(position: Int): Any? {
        return list_adapter[position]
    }

    override fun getCount(): Int {
        return list_adapter.size
    }

    fun setData(list_adapter: ArrayList<TransactionBean>) {
        // Keeps a reference to the caller's list rather than a copy, so later addData calls append
        // into that same list object.
        this.list_adapter = list_adapter
        notifyDataSetChanged()

    }

    fun addData(list_adapter: ArrayList<TransactionBean>) {
        // Appends after the existing rows. For example, 20 rows plus 10 new ones gives 30, with
        // the new items at positions 20 to 29.
        this.list_adapter.addAll(list_adapter)
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        // The position serves as the id.
        return position.toLong()
    }

    class TransactionViewHolder {
        var tv_time: TextView? = null
        var tv_amount: TextView? = null
        var tv_classify: TextView? = null
        var tv_payType: TextView? = null
    }
}
