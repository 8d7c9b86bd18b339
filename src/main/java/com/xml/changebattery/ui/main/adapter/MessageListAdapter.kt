/*
 * Feeds a list of message rows from message beans, binding each row's text, send time and an
 * unread marker. setData swaps in a new backing list, addData appends to the current one, and both
 * redraw the rows. Tapping a row sends a read request for that message through BatteryApi and
 * HttpUtils. On a successful result the matching beans are flagged read and the rows rebind, which
 * hides their unread marker.
 */
package com.xml.changebattery.ui.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.xml.changebattery.R
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.MessgeBean
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 *消息中心的adapter
 * */
class MessageListAdapter(var mContext: Context) : BaseAdapter() {

    /**
     * Starts empty, so getCount returns 0 before any data arrives. After setData it holds the
     * caller's own list object, so a later addData appends into that same list.
     */
    private var list : ArrayList<MessgeBean.MessageListBean>

    init {
        this.list = ArrayList<MessgeBean.MessageListBean>()
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }


    override fun getItemId(position: Int): Long {
        return position.toLong()

    }

    override fun getCount(): Int {
        return list!!.size
    }
    /**
     * 设置数据刷新界面
     */
    fun setData(list: ArrayList<MessgeBean.MessageListBean>){
        this.list = list
        notifyDataSetChanged()
    }
    /**
     * 追加数据刷新界面
     * @param list 新的数据
     */
    fun addData(list: List<MessgeBean.MessageListBean>) {
        this.list.addAll(list)
        notifyDataSetChanged()
    }
    /**
     * A new row is inflated only when convertView is null, and its looked-up views are cached in a
     * ViewHolder stored as the view's tag, so recycled rows skip findViewById.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        val holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_message, null)
            holder = ViewHolder()
            holder.tv_title = view!!.findViewById(R.id.tv_title)
            holder.tvTime=view.findViewById(R.id.tvTime)
            holder.tv=view.findViewById(R.id.tv)
            holder.layout=view.findViewById(R.id.layout)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        holder.tv_title!!.text = list[position].messageText
        holder.tvTime!!.text = list[position].sendTime
        // Only the exact string "0" counts as unread; any other value, including null, hides the
        // marker.
        if (list[position].alreadyKnown=="0"){
            //未读
            holder.tv!!.visibility=View.VISIBLE
        }else{
            //已读
            holder.tv!!.visibility=View.GONE
        }
        // A fresh listener is set on every bind and replaces the one from the row's previous
        // position, so a recycled row reports the message it now shows.
        holder.layout!!.setOnClickListener( object  :View.OnClickListener{
            override fun onClick(v: View?) {
                readUserMessage(list[position].messageId)
            }
        } )
        return view
    }

    internal class ViewHolder {
        var tv_title: TextView? = null
        var tvTime:TextView?=null
        var tv:TextView?= null
        var layout: RelativeLayout? = null
    }
    /**
     * 阅读信息
     * */
    private fun readUserMessage(messageId:String){
        // The request carries only the message id, and the same id is matched against the beans in
        // onNext to flag every copy of that message.
        val observable = BatteryApi.instance().readUserMessage(messageId)
        HttpUtils.handleObservable(observable)
            .subscribe(object : Observer<HttpResult<JSONObject>> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(t: HttpResult<JSONObject>) {
                    // Rows are redrawn only on a result; onError does nothing, so the rows stay as
                    // they were. On success the message is marked read here.
                    if (t.errorCode == Constants.HTTP_RESPONSE_SUC) list.filter { it.messageId == messageId }.forEach { it.alreadyKnown = "1" }
                    notifyDataSetChanged()
                }
                override fun onError(e: Throwable) {

                }
            })
    }
}
