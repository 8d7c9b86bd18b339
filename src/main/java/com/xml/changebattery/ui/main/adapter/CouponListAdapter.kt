/*
 * Binds coupon records to rows of item_coupon. Each row shows the amount, the name and the expiry
 * text, is styled by useStatus, and shows a donate button only when transferFlag is "1". Tapping
 * donate opens an EditPhoneDialog that carries the couponId. When that dialog reports code "100",
 * the adapter dismisses it and calls the ActivityUpData callback so the host screen can refresh.
 * The callback must be registered through upDataAdapter before such a result arrives.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xml.changebattery.R
import com.xml.changebattery.http.bean.CouponBean
import com.xml.changebattery.ui.main.activity.ElectronicCouponActivity
import com.xml.changebattery.ui.pop.EditPhoneDialog
import com.xml.changebattery.wrapper.BaseAdapterWrapper

class CouponListAdapter(mContext: Context, list_adapter: List<CouponBean>?) :
    BaseAdapterWrapper<CouponBean, CouponListAdapter.CouponListViewHolder>(mContext, list_adapter) {

    /**
     * Refresh hook for the host screen; it is read with !! only after a successful donate, so it
     * must be set beforehand.
     */
    var activityUpData: ActivityUpData? = null

    interface ActivityUpData {
        fun upDataUi()
    }

    /**
     * Registers the refresh hook; the adapter keeps only the latest one passed in.
     */
    fun upDataAdapter(activityUpData: ActivityUpData) {
        this.activityUpData = activityUpData;
    }

    override fun createHolder(parent: ViewGroup?, viewType: Int): CouponListViewHolder {
        return CouponListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_coupon, parent, false))
    }

    /**
     * Both holder and itemData are asserted non-null, so a null list entry throws here.
     */
    override fun handleItemView(holder: CouponListViewHolder?, itemData: CouponBean?, position: Int) {
        holder!!.itemView.findViewById<TextView>(R.id.tv_money).setText(itemData!!.couponCost)
        holder.itemView.findViewById<TextView>(R.id.tv_coupontype).setText(itemData.couponName)
        // The expiry date from the record is shown with a fixed end-of-day time appended.
        holder.itemView.findViewById<TextView>(R.id.couponTime).setText("有效期：\n" + itemData.invalidDate+" 23:59:59")
        //donate
        holder.itemView.findViewById<TextView>(R.id.btn_donate).setOnClickListener {
            val editPhoneDialog = EditPhoneDialog()
            val bundle = Bundle()
            bundle.putString("couponId", itemData.couponId)
            editPhoneDialog.setArguments(bundle)
            // The adapter's context must be an ElectronicCouponActivity, otherwise this cast
            // throws when the button is tapped.
            val supportFragmentManager = (mContext as ElectronicCouponActivity).getSupportFragmentManager()
            editPhoneDialog.setChooseCallBack(object : EditPhoneDialog.ChooseCallBack {
                override fun chooseBtn(errorCode: String) {
                    // Any other code leaves the dialog open and skips the refresh.
                    if ("100" == errorCode){
                        editPhoneDialog.dismiss()
                        activityUpData!!.upDataUi()
                    }
                }
            })
            editPhoneDialog.show(supportFragmentManager, "EditPhoneDialog");
        }
        // For 2000 the selected backgrounds are used and couponRight is hidden. For 2001 and 2002
        // the normal backgrounds are used and couponRight shows the used or overdue image. Any
        // other value changes none of these views.
        when (itemData.useStatus) {
            "2000" -> {
                holder.itemView.findViewById<LinearLayout>(R.id.couponBg).setBackgroundResource(R.drawable.coupon_sel)
                holder.itemView.findViewById<ImageView>(R.id.img_couponttype).setBackgroundResource(R.drawable.quan_sel)
                holder.itemView.findViewById<ImageView>(R.id.couponRight).visibility  = View.GONE
            }
            "2001" -> {
                holder.itemView.findViewById<ImageView>(R.id.couponRight).visibility = View.VISIBLE
                holder.itemView.findViewById<LinearLayout>(R.id.couponBg).setBackgroundResource(R.drawable.coupon_nor)
                holder.itemView.findViewById<ImageView>(R.id.img_couponttype).setBackgroundResource(R.drawable.quan_nor)
                holder.itemView.findViewById<ImageView>(R.id.couponRight).setBackgroundResource(R.drawable.used)
            }
            "2002" -> {
                holder.itemView.findViewById<ImageView>(R.id.couponRight).visibility = View.VISIBLE
                holder.itemView.findViewById<LinearLayout>(R.id.couponBg).setBackgroundResource(R.drawable.coupon_nor)
                holder.itemView.findViewById<ImageView>(R.id.img_couponttype).setBackgroundResource(R.drawable.quan_nor)
                holder.itemView.findViewById<ImageView>(R.id.couponRight).setBackgroundResource(R.drawable.overdue)
            }
        }
        holder.itemView.findViewById<TextView>(R.id.btn_donate).visibility = if ("1" == itemData.transferFlag) View.VISIBLE else View.GONE
    }

    class CouponListViewHolder(itemView: View) : BaseAdapterWrapper.BaseHolder(itemView) {

    }
}
