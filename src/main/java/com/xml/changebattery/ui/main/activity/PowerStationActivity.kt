/*
 * Lists the battery-swap stations near a location and lets the user pick another place or open a
 * map route to a station. onCreate loads stations for the stored area and coordinates. The
 * location picker returns a new city code and coordinates through onActivityResult, which reloads
 * the list with them. Every load goes through loadStationData, which creates the adapter once and
 * afterwards refills its list in place. A station row's map button posts a StationActivityEvent
 * that this activity turns into a ChooseMapDialog. That event only arrives while the activity is
 * registered, between onStart and onStop.
 */
package com.xml.changebattery.ui.main.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.xml.changebattery.R
import com.xml.changebattery.common.Common
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.StationBean
import com.xml.changebattery.ui.pop.ChooseMapDialog
import com.xml.changebattery.util.SpUtil
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_power_station.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PowerStationActivity : BaseActivity() {

    /**
     * Stays null until the first successful response builds it. Later responses reuse it and
     * replace the contents of its list_adapter.
     */
    var adapter: PowerStationAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_power_station)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        recyclelist.layoutManager = LinearLayoutManager(this)
        val spUtil = SpUtil(this)
        // The address is read once here. The same value is shown and also handed to the picker as
        // its starting city.
        val address = spUtil.getString("Address")
        tv_Address.text="我在$address"
        relAddressPoi.setOnClickListener {
            //跳到选择地址页面
            val intent = Intent(this, ChoiceLocationActivity::class.java)
            intent.putExtra("address", address) //初始定位的城市名
            // Request code 100 is the value onActivityResult matches to recognise the picker's
            // reply.
            startActivityForResult(intent, 100)
        }
        // The first load uses the shared Common values. Later loads use whatever the picker
        // returns.
        loadStationData(Common.areaId, Common.LON, Common.LAT)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Called for both the initial load and every location change. Arguments go in the order area,
     * longitude, latitude.
     */
    private fun loadStationData(areaId: String, lon: Double, lat: Double) {
        HttpUtils.handleObservable(BatteryApi.instance().querySurroundStoreInfo(areaId, lon, lat))
                .subscribe(object : Observer<HttpResult<List<StationBean>>> {
                    override fun onNext(t: HttpResult<List<StationBean>>) {
                        t.apply {
                            // Only a success code changes the UI. Any other code is dropped
                            // without a message, and the previous list stays on screen.
                            if (errorCode == Constants.HTTP_RESPONSE_SUC) {
                                if (adapter == null) {
                                    // The response list is cast and handed over directly, so the
                                    // adapter holds the response's own list.
                                    adapter = PowerStationAdapter(this@PowerStationActivity, data as MutableList<StationBean>)
                                    recyclelist.adapter = adapter
                                } else {
                                    // Clearing and refilling the existing list keeps the same
                                    // adapter attached to the RecyclerView.
                                    adapter?.list_adapter?.clear()
                                    adapter?.list_adapter?.addAll(data!!)
                                    adapter?.notifyDataSetChanged()
                                }
                                // With zero stations the empty-state layout is shown; otherwise it
                                // is hidden.
                                noDataLayout.visibility = if (data!!.size == 0) View.VISIBLE else View.GONE
                                tvStation_num.text = "附近有" + data!!.size + "个换电个换电站"
                            }
                        }
                    }

                    // A failed request only shows a toast, and whatever list was already displayed
                    // stays.
                    override fun onError(e: Throwable) {
                        ToastUtil.show(this@PowerStationActivity, "加载数据失败")
                    }

                    override fun onComplete() {

                    }

                    // The Disposable is not kept, so the request is never cancelled when the
                    // activity goes away.
                    override fun onSubscribe(d: Disposable) {

                    }
                })
    }

    override fun onStart() {
        // Registering here and unregistering in onStop means map-button events are delivered only
        // while the screen is visible.
        EventBus.getDefault().register(this)
        super.onStart()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Replies with any other result code, such as a cancelled picker, leave the title and list
        // unchanged.
        if (resultCode == ACTIVITY_RESULT_SUC) {
            when (requestCode) {
                100 -> {//选择位置的页面返回来的数据
                    data?.apply {
                        // Coordinates fall back to 4.12 when the extra is missing.
                        val latitude = getDoubleExtra("latitude", 4.12)
                        val longitude = getDoubleExtra("longitude", 4.12)
                        val cityCode = getStringExtra("cityCode")
                        val placeTitle = getStringExtra("title")
                        tv_Address.text= placeTitle
                        // Longitude is passed before latitude to match the loadStationData
                        // parameter order.
                        loadStationData(cityCode,longitude,latitude)
                    }
                }
            }
        }

    }

    /**
     * type selects the action and data carries its arguments. Type 0 means "show the map chooser
     * for a route".
     */
    class StationActivityEvent (val type: Int, val data: Bundle)

    /**
     * MAIN delivery lets the dialog be shown on the UI thread even if the event is posted from
     * another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleMessageEvent(event: StationActivityEvent) {
        /**
         * Only type 0 is handled; any other type is ignored.
         */
        when(event.type) {
            0 -> {
                val chooseMapDialog = ChooseMapDialog().apply {
                    // The Bundle carries the startPoint, endPoint, startName and endName keys that
                    // the adapter fills in.
                    arguments = event.data
                }
                chooseMapDialog.show(supportFragmentManager, "chooseMapDialog")
            }
        }
    }

}
