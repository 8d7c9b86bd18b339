/*
 * Shows the stations around the user's current area and position, reloading them from the server
 * every time the screen resumes. The first successful response creates the StationAdapter and
 * attaches it to the ListView. Later responses replace the adapter's list contents in place and
 * refresh the view. The activity is registered on EventBus only between onStart and onStop. While
 * registered, a map-button event from a row opens a ChooseMapDialog with that row's route Bundle.
 */
package com.xml.changebattery.ui.main

import android.os.Bundle
import android.widget.ListView

import com.xml.changebattery.R
import com.xml.changebattery.common.Common
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.StationBean
import com.xml.changebattery.ui.pop.ChooseMapDialog
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 类说明：充电站地址和数量页面
 */
class StationListActivity : BaseActivity() {
    /**
     * Stays null until the first successful load, which is how onNext decides whether to create
     * the adapter or refresh it.
     */
    private var listAdapter: StationAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_list)
        XStatusBarHelper.tintStatusBar(this,getColorFromId( R.color.white),0f);
        //修改状态栏字体颜色
        XStatusBarHelper.setStatusBarDarkMode(this);
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate refreshes the list each time the user returns to
        // this screen.
        loadStationData()
    }

    private fun loadStationData() {
        //加载充电站数据
        HttpUtils.handleObservable(BatteryApi.instance().querySurroundStoreInfo(Common.areaId, Common.LON, Common.LAT))
            .subscribe(object : Observer<HttpResult<MutableList<StationBean>>> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    // The loading indicator appears when the request starts. It is dismissed in
                    // onNext or onError.
                    showLoading()
                }

                override fun onNext(t: HttpResult<MutableList<StationBean>>) {
                    dismissLoading()
                    // A response with any other error code only dismisses the loading indicator
                    // and leaves the current list unchanged.
                    if (t.errorCode == Constants.HTTP_RESPONSE_SUC) {
                        if (listAdapter == null) {
                            listAdapter = StationAdapter(this@StationListActivity, t.data)
                            findViewById<ListView>(R.id.list_station).adapter = listAdapter
                        } else {
                            listAdapter?.list_adapter?.clear()
                            // Refreshing requires non-null data; a successful response with null
                            // data throws here.
                            listAdapter?.list_adapter?.addAll(t.data!!)
                            listAdapter?.notifyDataSetChanged()
                        }

                    }
                }

                override fun onError(e: Throwable) {
                    dismissLoading()
                    ToastUtil.show(this@StationListActivity, "加载数据失败")
                }

            })
    }

    /**
     * The type selects the action and the data carries its arguments; 0 means open the map chooser
     * with route data.
     */
    class StationActivityEvent(val type: Int, val data: Bundle)

    override fun onStart() {
        /**
         * Registering in onStart and unregistering in onStop means row clicks are delivered only
         * while the activity is visible.
         */
        EventBus.getDefault().register(this)
        super.onStart()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Delivery on the main thread is needed because showing a dialog fragment touches the UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleMessageEvent(event: StationActivityEvent) {
        when (event.type) {
            0 -> {
                val chooseMapDialog = ChooseMapDialog()
                chooseMapDialog.arguments = event.data
                chooseMapDialog.show(supportFragmentManager, "chooseMapDialog")
            }
        }
    }

}
