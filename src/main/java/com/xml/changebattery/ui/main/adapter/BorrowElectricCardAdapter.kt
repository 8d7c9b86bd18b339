/*
 * Shows the user's MyCardBean cards in a RecyclerView, with each row's name, cost, day count,
 * background and status icon taken from refundFlag and cardStatus. The adapter keeps its own list:
 * setData replaces it, addData appends to it, and both redraw every row. Tapping the detail text
 * opens MonthCardDetalActivity with the row's cardId. For status 1800 the activate text calls
 * cardActive, and on a success code it calls back the ActivityUpData that was registered through
 * upDataAdapter.
 */
package com.xml.changebattery.ui.main.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.xml.changebattery.R
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.MyCardBean
import com.xml.changebattery.ui.main.activity.MonthCardDetalActivity
import com.xml.changebattery.util.ToastUtil
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * mContext inflates rows, starts the detail activity and shows the error toast.
 */
class BorrowElectricCardAdapter(var mContext: Context) :
    RecyclerView.Adapter<BorrowElectricCardAdapter.BorrowElectricCardViewHolder>() {
    /**
     * Stays null until upDataAdapter is called.
     */
    var activityUpData: ActivityUpData? = null
    /**
     * Only setData and addData change this list.
     */
    private var list = ArrayList<MyCardBean>()

    fun upDataAdapter(activityUpData: ActivityUpData) {
        this.activityUpData = activityUpData
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BorrowElectricCardViewHolder {
        return BorrowElectricCardViewHolder(
            LayoutInflater.from(mContext).inflate(
                R.layout.item_borrow_electric_card,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Every cardStatus branch sets the background, status icon and activate visibility, so a
     * recycled row does not keep the previous card's look.
     */
    override fun onBindViewHolder(
        holder: BorrowElectricCardViewHolder,
        @SuppressLint("RecyclerView") position: Int
    ) {
        // A new listener is made on each bind and reads list[position] when tapped, using the
        // position given to this bind.
        holder.btn_detal.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(mContext, MonthCardDetalActivity::class.java)
                intent.putExtra("cardId", list[position].cardId)
                mContext.startActivity(intent)
            }
        })
        //卡的基本信息
        holder.mouthCardName.text = list[position].cardName
        // The values are joined as text, so a cardCost of 30 shows as 30元 and a cardInvaildDays of
        // 30 shows as 30天畅充卡.
        holder.mouthCardCount.setText(list[position].cardCost + "元")
        holder.mouthCardType.text = list[position].cardInvaildDays + "天畅充卡"
        //根据卡的退款标识显示上页面
        if ("1" == list[position].refundFlag) {
            holder.bg.setBackgroundResource(R.drawable.cardbag_bg_sel)
        } else {
            holder.bg.setBackgroundResource(R.drawable.card)
        }

        //根据卡的状态显示上页面
        // Only an active card has an expiry date; the text is cleared first so a recycled row
        // does not keep an earlier card's date.
        holder.mouthCardTime.text = ""
        // Only 1800 sets a click listener on the activate text; the other branches hide that text.
        if (list[position].cardStatus == "1800") {
            if ("1" == list[position].refundFlag) {
                holder.bg.setBackgroundResource(R.drawable.cardbag_bg_sel)
            } else {
                holder.bg.setBackgroundResource(R.drawable.card)
            }
            holder.img_status.setBackgroundResource(R.drawable.icon_weishengxiao)
            //未生效的显示激活按钮
            holder.btn_activate.visibility = View.VISIBLE
            //激活
            holder.btn_activate.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    HttpUtils.handleObservable(
                        BatteryApi.instance().cardActive(list[position].cardId)
                    ).subscribe(object : Observer<HttpResult<Any?>> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onNext(t: HttpResult<Any?>) {
                            // Only errorCode 100 refreshes the page. Other codes do nothing and
                            // onError shows a toast. upDataAdapter must have been called before a success
                            // arrives, or the !! throws.
                            if (t.errorCode != null && t.errorCode == Constants.HTTP_RESPONSE_SUC) {
                                //激活成功
                                activityUpData!!.upDataUi()
                            }
                        }

                        override fun onError(e: Throwable) {
                            ToastUtil.show(mContext, "网络错误")
                        }
                        override fun onComplete() {}
                    })
                }
            })
        } else if (list[position].cardStatus == "1801") {
            if ("1" == list[position].refundFlag) {
                holder.bg.setBackgroundResource(R.drawable.cardbag_bg_sel)
            } else {
                holder.bg.setBackgroundResource(R.drawable.card)
            }
            //已生效的隐藏激活按钮
            holder.btn_activate.visibility = View.GONE
            holder.img_status.setBackgroundResource(R.drawable.icon_shengxiao)
            holder.mouthCardTime.text = "有效期至" + list[position].endDate
        } else {
            holder.bg.setBackgroundResource(R.drawable.cardbag_bg_nor)
            //卡失效
            holder.btn_activate.visibility = View.GONE
            holder.img_status.setBackgroundResource(R.drawable.icon_shixiao)
        }
    }


    /**
     * The elements are copied into the adapter's own list, so adding to or removing from the
     * caller's list afterwards does not change the rows.
     */
    fun setData(listData: List<MyCardBean>) {
        list.clear()
        list.addAll(listData)
        notifyDataSetChanged()
    }

    /**
     * New cards go after the existing ones, and all rows are redrawn rather than only the added
     * range.
     */
    fun addData(listData: List<MyCardBean>) {
        list.addAll(listData)
        notifyDataSetChanged()
    }

    /**
     * The host implements this and registers it with upDataAdapter so it can reload after a card
     * is activated.
     */
    interface ActivityUpData {
        //激活成功后刷新页面
        fun upDataUi()
    }

    /**
     * Each view is looked up once when the row is inflated and then reused on every bind.
     */
    class BorrowElectricCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var bg: FrameLayout
        var btn_detal: TextView
        var btn_activate: TextView

        //卡有效期
        var mouthCardTime: TextView

        //卡名称
        var mouthCardName: TextView

        //卡充值价格
        var mouthCardCount: TextView

        //卡几天畅充卡
        var mouthCardType: TextView

        //月卡状态
        var img_status: ImageView

        init {
            bg = itemView.findViewById(R.id.bg)
            btn_detal = itemView.findViewById(R.id.btn_detal)
            btn_activate = itemView.findViewById(R.id.btn_activate)
            mouthCardTime = itemView.findViewById(R.id.mouthCardTime)
            mouthCardName = itemView.findViewById(R.id.mouthCardName)
            mouthCardCount = itemView.findViewById(R.id.mouthCardCount)
            mouthCardType = itemView.findViewById(R.id.mouthCardType)
            img_status = itemView.findViewById(R.id.img_status)
        }
    }
}
