package com.xml.changebattery.ui.main

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.xml.changebattery.R
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.MyCardBean
import com.xml.changebattery.ui.main.adapter.MonthCardListAdapter
import com.xml.changebattery.wrapper.BaseFragment

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * The recharge-card tab of MyMonthCardActivity: the user's cards on MonthCardListAdapter,
 * reloaded on every resume.
 */
class RechargeElectricCardFragment : BaseFragment() {
    var monthCardListAdapter: MonthCardListAdapter? = null
    var start = 1
    var pagesize = 10

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recharge_electric_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.rv_rechargeCard_list)!!
        list.layoutManager = LinearLayoutManager(context)
        monthCardListAdapter = MonthCardListAdapter(context!!)
        list.adapter = monthCardListAdapter
    }

    override fun onResume() {
        super.onResume()
        queryMyCardList()
    }

    private fun queryMyCardList() {
        HttpUtils.handleObservable(
                BatteryApi.instance().queryMyCardList(start.toString(), pagesize.toString())
        ).subscribe(object : Observer<HttpResult<List<MyCardBean>>> {
            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: HttpResult<List<MyCardBean>>) {
                // Only errorCode 100 replaces the list; anything else leaves it as it was.
                if (t.errorCode != null && t.errorCode == 100 && view != null) {
                    val cards = t.data ?: listOf()
                    // setData does not notify, so the list is redrawn here.
                    monthCardListAdapter!!.setData(cards)
                    monthCardListAdapter!!.notifyDataSetChanged()
                    view!!.findViewById<TextView>(R.id.txt_rechargeCard_empty)!!.visibility =
                            if (cards.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        })
    }
}
