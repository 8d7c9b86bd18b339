/*
 * Backs an AdapterView with pending PayBillBean bills, one item_pending_bill row per bill. getView
 * reuses a row through the ViewHolder kept in its tag, then fills name, payee, time and cost. It
 * wires two buttons: pay opens the PaymentDesk route with the bill id and cost, and the other
 * opens BatteryInfoActivity with the bill's worker id. The list is fixed at construction and must
 * be non-null, since the count and row lookups assert it with !!.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.xml.changebattery.R
import com.xml.changebattery.RouteCons
import com.xml.changebattery.http.bean.PayBillBean
import com.xml.changebattery.ui.borrow.BatteryInfoActivity
import com.xml.changebattery.ui.view.TagView

class PendingBillAdapter(var mContext: Context, val list_adapter: List<PayBillBean>?) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pending_bill, null)
            holder = ViewHolder()
            holder.btnPay = convertView!!.findViewById(R.id.btnPay)
            holder.tvPayName = convertView.findViewById(R.id.tvPayName)
            holder.tvPayStatus = convertView.findViewById(R.id.tvPayStatus)
            holder.tvPayUser = convertView.findViewById(R.id.tvPayUser)
            holder.tvPayTime = convertView.findViewById(R.id.tvPayTime)
            holder.btnCange = convertView.findViewById(R.id.btnCange)
            holder.money_text = convertView.findViewById(R.id.money_text)
            // Storing the holder in the tag lets the reuse branch below skip the findViewById
            // lookups.
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder

        }

        val billBean = list_adapter!!.get(position)
        holder.tvPayTime!!.text = billBean.borrowTime
        holder.tvPayName!!.setText(billBean.billName)
        holder.tvPayUser!!.setText("支付对象：${billBean.storeName}")
        // Only "0" and "1" change visibility. Any other value, null included, leaves the button as
        // the recycled row last had it.
        if ("0".equals(billBean.borrowPowerButton)) {
            holder.btnCange!!.setVisibility(View.GONE)
        } else if ("1".equals(billBean.borrowPowerButton)) {
            holder.btnCange!!.setVisibility(View.VISIBLE)
        }
        holder.money_text!!.setText("￥${billBean.payCost}")
        // Listeners are set on every bind, so a recycled row's buttons act on the bill now shown
        // rather than the one it held before.
        holder.btnPay!!.setOnClickListener {
            // 跳转订单支付页面
            ARouter.getInstance().build(RouteCons.PaymentDesk)
                    .withString("billId", billBean.id)
                    .withString("payType", "0")
                    .withString("cardCost", billBean.payCost)
                    .navigation()
        }

        holder.btnCange!!.setOnClickListener {
            //跳转电池信息页面
            val intent = Intent(mContext, BatteryInfoActivity::class.java)
            // BatteryInfoActivity receives the worker id under the extra key "result".
            intent.putExtra("result", billBean.workerId)
            mContext.startActivity(intent)
        }


        return convertView
    }

    override fun getItem(position: Int): Any {
        // Returns the PayBillBean at the position, asserted non-null.
        return list_adapter?.get(position)!!
    }

    override fun getCount(): Int {
        return list_adapter!!.size
    }

    /**
     * The row position doubles as its id, so ids are not stable across data changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Caches the row's views once at inflation so each later bind only sets values.
     */
    class ViewHolder {
        var tvPayName: TextView? = null
        var tvPayUser: TextView? = null
        var tvPayTime: TextView? = null
        var tvPayStatus: TextView? = null
        var btnPay: TagView? = null
        var btnCange: TagView? = null
        var money_text: TextView? = null
    }
}
