/*
 * Feeds a RecyclerView with MyCardBean items, inflating one item_borrow_electric_card view per
 * row. The adapter keeps its own ArrayList, filled through setData, and reports that list's size
 * as the item count. A row-click callback can be stored through setOnKotlinItemClickListener.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xml.changebattery.R
import com.xml.changebattery.http.bean.MyCardBean

class MonthCardListAdapter(var mContext: Context) :
    RecyclerView.Adapter<MonthCardListAdapter.MonthCardViewHolder>() {

    private var itemClickListener: IKotlinItemClickListener? = null
    private var list = ArrayList<MyCardBean>()

    //内部类ViewHolder，复用ItemView
    class MonthCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    //创建ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthCardViewHolder {
        // Passing the parent with attachToRoot false applies the RecyclerView's layout params
        // while leaving it to attach the row.
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_borrow_electric_card, parent, false)
        return MonthCardViewHolder(itemView)

    }

    //返回资源大小
    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MonthCardViewHolder, position: Int) {
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not reach it. A null argument throws at the !! assertion.
     */
    fun setData(listData: List<MyCardBean>?) {
        this.list.clear()
        this.list.addAll(listData!!)
    }

    fun setOnKotlinItemClickListener(itemClickListener: IKotlinItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    //定义Item点击事件监听器
    interface IKotlinItemClickListener {
        fun onItemClickListener(position: Int)
    }
}
