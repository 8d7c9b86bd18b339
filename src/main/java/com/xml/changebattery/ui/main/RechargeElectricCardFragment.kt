package com.xml.changebattery.ui.main

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xml.changebattery.R
import com.xml.changebattery.ui.main.adapter.MonthCardListAdapter
import com.xml.changebattery.wrapper.BaseFragment

/**
 * The recharge-card tab of MyMonthCardActivity: MonthCardListAdapter with nothing in it, as
 * BatteryService has no call for recharge cards, so the tab's empty text shows.
 */
class RechargeElectricCardFragment : BaseFragment() {
    var monthCardListAdapter: MonthCardListAdapter? = null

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
}
