/*
 * Builds one pager page per month-card bean, showing its cost, name and display message, on a
 * background chosen by the card's refund flag. instantiateItem inflates a fresh page and adds it
 * to the container, and destroyItem removes that same view. isViewFromObject relies on this by
 * comparing the page view with the returned object. setData copies the given list into the
 * adapter's own list, and together with getItemPosition this forces every shown page to be
 * rebuilt.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.xml.changebattery.R
import com.xml.changebattery.http.bean.CardInfo

/**
 *月卡的adapter
 * */
class MonthCardAdapter (var mContext: Context) : PagerAdapter(){
    /**
     * Owned by the adapter: setData clears and refills it with the caller's items rather than
     * keeping the caller's list.
     */
    var dataAdapterList:ArrayList<CardInfo.CardListBean>
    init {
        dataAdapterList = ArrayList()
    }
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_month_card_big, null)
        container.addView(view)
        val adapterData = dataAdapterList[position]
        val tv_fee: TextView = view.findViewById(R.id.tv_fee)
        val mouthCardType: RelativeLayout = view.findViewById(R.id.mouthCardType)
        val tv_business_area: TextView = view.findViewById(R.id.tv_business_area)
        val mouthCardTips: TextView = view.findViewById(R.id.mouthCardTips)
        tv_fee.text = adapterData.cardCost
        tv_business_area.text = adapterData.cardName
        mouthCardTips.text = adapterData.displayMessage
        // Only the exact string "1" picks the refundable background; any other value, or null,
        // gets the other one.
        if ("1" == (adapterData.refundFlag)){
            //可退款
            mouthCardType.setBackgroundResource(R.drawable.ykl_bg)
        }else{
            mouthCardType.setBackgroundResource(R.drawable.ykr_bg)
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }



    // Every page counts as changed, so notifyDataSetChanged in setData rebuilds the shown pages.
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun getCount(): Int {
        return dataAdapterList.size
    }
    /**
     * 更新数据刷新界面
     * */
    fun setData(dataList:ArrayList<CardInfo.CardListBean>){
        dataAdapterList.clear()
        dataAdapterList.addAll(dataList)
        notifyDataSetChanged()
    }

}
