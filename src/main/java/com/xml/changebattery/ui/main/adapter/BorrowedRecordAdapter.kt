/*
 * Binds each borrowing order to an item_borrowed_record row showing store name, status text,
 * battery spec and time, and gives the row a click that opens BorrowedRecordDetalActivity for that
 * order. The base class is handed the context and the list; this class supplies createHolder to
 * build rows and handleItemView to fill them.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.xml.changebattery.R
import com.xml.changebattery.http.bean.OrderListBean
import com.xml.changebattery.ui.main.activity.BorrowedRecordDetalActivity
import com.xml.changebattery.wrapper.BaseAdapterWrapper

/**
 * Rows of borrowing orders (item_borrowed_record); a tap opens the order's detail.
 */
class BorrowedRecordAdapter(mContext: Context, list_adapter: List<OrderListBean.DataBean>) :
    BaseAdapterWrapper<OrderListBean.DataBean, BorrowedRecordAdapter.BorrowedRecordHolder>(mContext, list_adapter) {

    override fun createHolder(parent: ViewGroup?, viewType: Int): BorrowedRecordHolder {
        return BorrowedRecordHolder(LayoutInflater.from(mContext).inflate(R.layout.item_borrowed_record, parent, false))
    }

    override fun handleItemView(holder: BorrowedRecordHolder?, itemData: OrderListBean.DataBean?, position: Int) {
        val itemView = holder!!.itemView
        itemView.findViewById<TextView>(R.id.txt_borrowedRecord_store)!!.text = itemData?.storeName
        itemView.findViewById<TextView>(R.id.txt_borrowedRecord_status)!!.text = itemData?.statusName
        // A missing spec or time leaves just the label, because the elvis turns null into an empty
        // string; store and status are set straight from the bean and may be null.
        itemView.findViewById<TextView>(R.id.txt_borrowedRecord_spec)!!.text = "电池型号：" + (itemData?.powerSpec ?: "")
        itemView.findViewById<TextView>(R.id.txt_borrowedRecord_time)!!.text = "时间：" + (itemData?.time ?: "")
        // The listener is set again on every bind, so a recycled row opens the order it currently
        // shows.
        itemView.setOnClickListener {
            // The detail screen reads both extras and requests the order by its id.
            val intent = Intent(mContext, BorrowedRecordDetalActivity::class.java)
            intent.putExtra("orderId", itemData?.orderId)
            intent.putExtra("orderStatus", itemData?.orderStatus)
            mContext.startActivity(intent)
        }
    }

    class BorrowedRecordHolder(itemView: View) : BaseAdapterWrapper.BaseHolder(itemView)
}
