/*
 * Shows the user's cards in a RecyclerView and reloads them from BatteryApi.queryMyCardList each
 * time the fragment resumes or the adapter calls upDataUi. start and pagesize go to the server as
 * strings. When start is 1, the page replaces the adapter's data and the fragment registers itself
 * as the adapter's callback; otherwise the page is appended. Failed requests and non-success codes
 * leave the list as it was.
 */
package com.xml.changebattery.ui.main

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xml.changebattery.R
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.MyCardBean
import com.xml.changebattery.ui.main.adapter.BorrowElectricCardAdapter
import com.xml.changebattery.wrapper.BaseFragment

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class BorrowElectricCardFragment: BaseFragment(), BorrowElectricCardAdapter.ActivityUpData {
    var monthCardAdapter: BorrowElectricCardAdapter? = null
    /**
     * Page index beginning at 1; the value 1 means replace, any other means append.
     */
    var start = 1
    var pagesize = 10

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_borrow_electric_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<RecyclerView>(R.id.monthcard).layoutManager = LinearLayoutManager(context)
        monthCardAdapter = BorrowElectricCardAdapter(context!!)
        this.view!!.findViewById<RecyclerView>(R.id.monthcard).adapter = monthCardAdapter
    }

    override fun onResume() {
        super.onResume()
        queryMyCardList()
    }

    private fun queryMyCardList() {
        HttpUtils.handleObservable(
                BatteryApi.instance().queryMyCardList(start.toString(),
                        pagesize.toString())
        ).subscribe(object : Observer<HttpResult<List<MyCardBean>>> {
            override fun onComplete() {

            }

            override fun onError(e: Throwable) {

            }

            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(t: HttpResult<List<MyCardBean>>) {
                // Only a non-null errorCode equal to Constants.HTTP_RESPONSE_SUC counts as
                // success; other responses are dropped silently.
                if ((t.errorCode != null) && (t.errorCode == Constants.HTTP_RESPONSE_SUC)) {
                    if (start == 1) {
                        monthCardAdapter!!.setData(t.data as MutableList<MyCardBean>)
                        // Gives the adapter this fragment, so its upDataUi call repeats the query
                        // with the current start and pagesize.
                        monthCardAdapter!!.upDataAdapter(this@BorrowElectricCardFragment)
                    } else {
                        monthCardAdapter!!.addData(t.data as MutableList<MyCardBean>)
                    }
                }
            }

        })
    }

    override fun upDataUi() {
        queryMyCardList()
    }

}
