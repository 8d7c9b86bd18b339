/*
 * Lets the user pick a station in a city and continue to the deposit screen with it. A query runs
 * in onCreate for the preset city. It runs again whenever the city picker, opened through ARouter
 * with request code 100, returns success with a new name and id. Each query rebuilds machineOrder
 * from the fields of the response's data object and hands it to ListShopAdapter; errors show an
 * empty list. Tapping a station stores its name and id, which the confirm button passes to the
 * deposit route.
 */
package com.xml.changebattery.ui.main

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSONException
import com.google.gson.Gson
import com.xml.changebattery.R
import com.xml.changebattery.RouteCons
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.CityStoreBean
import com.xml.changebattery.ui.main.adapter.ListShopAdapter
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_choose_power_station.*

import org.json.JSONObject

class ChoosePowerStationActivity : BaseActivity() {
    private var listShopAdapter: ListShopAdapter? = null
    /**
     * Adapter rows, one per field of the response's data object. A failure replaces it with a new
     * empty list; a successful refill clears it first.
     */
    var machineOrder =  ArrayList<MachineOrder>()
    //城市名字
    var cityName = "沈阳"
    //城市Id
    var cityId = "024"
    /**
     * Empty until a station is tapped, so confirming first sends an empty station name and id.
     */
    var stationid = ""
    var stationname=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_power_station)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        city.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                ARouter.getInstance().build(RouteCons.CHOICECITY).navigation(this@ChoosePowerStationActivity , 100)
            }

        })
        list_shop.layoutManager = LinearLayoutManager(this)
        listShopAdapter = ListShopAdapter(this)
        list_shop.adapter = listShopAdapter;
        queryCityStoreInfo()

        btn_sure.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                ARouter.getInstance().build(RouteCons.PAYDEPOSIT)
                    .withString("stationName", stationname)
                    .withString("stationId", stationid)
                    .withString("result", "")
                    .navigation()
            }

        })

        listShopAdapter!!.setStationItemClickListener(object :ListShopAdapter.StationItemClickListener{
            override fun onItemClickListener(
                stationName: String,
                stationId: String
            ) {
                tv_station.text = stationName
                tv_station.setTextColor(resources.getColor(R.color.blue))
                stationid =stationId
                stationname =stationName
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The extras are read through data!!, so a success result must carry an Intent with
        // cityName and cityId.
        if (requestCode == 100 && resultCode == ACTIVITY_RESULT_SUC) {
            cityName = data!!.getStringExtra("cityName")
            cityId = data!!.getStringExtra("cityId")
            city.text = cityName
            queryCityStoreInfo()
        }
    }
    private fun queryCityStoreInfo() {
        HttpUtils.handleObservable(
                BatteryApi.instance().queryCityStoreInfo(cityId)
        ).subscribe(object : Observer<HttpResult<CityStoreBean>> {
            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
                // As for a failure code: the previous city's stations are not left on show.
                machineOrder = java.util.ArrayList()
                listShopAdapter!!.setData(machineOrder);
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: HttpResult<CityStoreBean>) {
                // A null code, a non-success code and null data all clear the list, the same as a
                // network error.
                if ((t.errorCode == null) || (t.errorCode != Constants.HTTP_RESPONSE_SUC) || (t.data == null)) {
                    machineOrder = java.util.ArrayList()
                    listShopAdapter!!.setData(machineOrder);
                    return
                }
                try {
                    // Serializes the typed result back to JSON and re-reads data with org.json so
                    // its fields can be walked by name. For example, data {"A":"x","B":{"c":1}}
                    // gives two rows: A with x, and B with the text {"c":1}.
                    val jsonObject = JSONObject(Gson().toJson(t)).getJSONObject("data")
                    val iterator = jsonObject.keys()
                    // drop the stations of the previously queried city
                    machineOrder.clear()
                    while (iterator.hasNext()) {
                        var key = iterator.next()
                        var value: String = jsonObject.get(key).toString()
                        machineOrder.add(MachineOrder(key, value))
                    }
                    listShopAdapter!!.setData(machineOrder);
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        })
    }

    /**
     * One station row: key is a field name from the data object, and value is that field's text.
     */
    data class MachineOrder(val key: String, val value: String)
}
