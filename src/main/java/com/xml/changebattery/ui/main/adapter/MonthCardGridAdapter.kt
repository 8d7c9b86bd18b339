/*
 * Binds a RecyclerView grid of month-card choices. Each item shows the card's cost with a yuan
 * suffix and the card's name, and its checkbox and background are drawn from two flags, refundFlag
 * and isSelected. A tap passes the item's position to the listener set through
 * setOnKotlinItemClickListener, and the adapter changes no state of its own on a tap. setData
 * refills the adapter's own list from the given items.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.xml.changebattery.R
import com.xml.changebattery.http.bean.DepositAndCardBean

/**
 * 月卡选择的adapter
 * */
class MonthCardGridAdapter (var mContext: Context) : RecyclerView.Adapter<MonthCardGridAdapter.MonthCardViewHolder>(){

    private var list:ArrayList<DepositAndCardBean.DataBean.CardBean>
    private var itemClickListener: IKotlinItemClickListener? = null

    init {
        list = ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthCardViewHolder {
        // Inflating with the parent and attachToRoot false gives the row layout params from the
        // RecyclerView without adding it to the parent here.
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_month_card, parent, false)
        return MonthCardViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list!!.size
    }

    override fun onBindViewHolder(holder:MonthCardViewHolder, position: Int) {
        holder!!.tvMoney.text = list[position].cardCost+"元"
        holder.tvCardName.text = list[position].cardName
        holder.itemView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // setOnKotlinItemClickListener must be called before any tap, since the listener
                // is dereferenced with !!. The position passed is the one captured when this row
                // was bound.
                itemClickListener!!.onItemClickListener(position)
            }
        })
        if ("1" == (list[position].refundFlag)){
            //可退款
            holder.imgCheckBox.setBackgroundResource(R.drawable.card_check_box)
        }else{
            holder.imgCheckBox.setBackgroundResource(R.drawable.card_check_box_or)
        }
        // The checkbox's selected state follows isSelected, while its drawable set depends on
        // refundFlag.
        holder.imgCheckBox.isSelected = list[position].isSelected
        // Two flags pick one of four backgrounds. Selected with refundFlag "1" gives cardb_sel,
        // and selected with any other flag gives cardr_sel. Unselected items get cardb_nor or
        // cardr_nor by the same rule. isSelected must not be null here.
        if (list[position].isSelected!!){
            if ("1" == (list[position].refundFlag)){
                //可退款
                holder.mouthCardBg.background  = mContext.resources.getDrawable(
                    R.drawable.cardb_sel)
            }else{
                holder.mouthCardBg.background = mContext.resources.getDrawable(
                    R.drawable.cardr_sel)
            }
        }else{
            if ("1" == (list[position].refundFlag)){
                //可退款
                holder.mouthCardBg.background = mContext.resources.getDrawable(
                    R.drawable.cardb_nor)
            }else{
                holder.mouthCardBg.background = mContext.resources.getDrawable(
                    R.drawable.cardr_nor)
            }
        }
    }
    class MonthCardViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgCheckBox: ImageView = itemView.findViewById(R.id.imgCheckBox)
        var tvMoney: TextView = itemView.findViewById(R.id.tvMoney)
        var tvCardName: TextView = itemView.findViewById(R.id.tvCardName)
        var mouthCardBg: FrameLayout = itemView.findViewById(R.id.mouthCardBg)
    }

    /**
     * 设置数据源
     */
    fun setData(listData: List<DepositAndCardBean.DataBean.CardBean>?) {
        // A null argument throws at the !! after the list has already been cleared, which leaves
        // the adapter empty.
        list.clear()
        list.addAll(listData!!)
    }
    /**
     *点击普通点击事件
     */
    interface IKotlinItemClickListener {
        fun onItemClickListener(position: Int)
    }
    /**
     *对item设置普通点击事件实例
     */
    fun setOnKotlinItemClickListener(itemClickListener: IKotlinItemClickListener){
        this.itemClickListener = itemClickListener
    }
}
