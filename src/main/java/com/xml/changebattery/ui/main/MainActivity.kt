/*
 * Shows the main map screen: it sends users without a user id to login, binds and starts
 * LocationService, and waits for a "locate" broadcast carrying a fix before it centers the map and
 * loads nearby stations. Stations arrive from BatteryApi through HttpUtils.handleObservable, and
 * each result is handled in an Observer's onNext. Each station marker stores its index into
 * stationList as its snippet, and getInfoWindow uses that index to find the station. A
 * Handler-driven runnable rotates the banner tips. The scan button first asks the server whether
 * the user may borrow, then routes either to scanning or to a TipsDialog keyed by the returned
 * flag.
 */
package com.xml.changebattery.ui.main

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.xml.changebattery.R
import com.xml.changebattery.RouteCons
import com.xml.changebattery.common.Common
import com.xml.changebattery.common.Constants
import com.xml.changebattery.common.version.VersionInfo
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.HomeMessgae
import com.xml.changebattery.http.bean.StationBean
import com.xml.changebattery.service.LocationService
import com.xml.changebattery.ui.login.LoginActivity
import com.xml.changebattery.ui.main.activity.MeaasgeActivity
import com.xml.changebattery.ui.pop.AnnouncementDialog
import com.xml.changebattery.ui.pop.ChooseMapDialog
import com.xml.changebattery.ui.pop.TipsDialog
import com.xml.changebattery.ui.pop.UpdateDialog
import com.xml.changebattery.util.DeviceIdUtil
import com.xml.changebattery.util.MapUtil
import com.xml.changebattery.util.PermissionUtils
import com.xml.changebattery.util.PreferencesUtil
import com.xml.changebattery.util.SpannableUtil
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.Util
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), View.OnClickListener, ServiceConnection, AMap.InfoWindowAdapter {

    // Set from map_main once the MapView has received onCreate, and every use goes through ?. so
    // calls made before that do nothing.
    private var aMap: AMap? = null
    // Filled in onServiceConnected. Binding is asynchronous, so it can still be null on the first
    // onResume, and the location calls there are then skipped.
    private var myBinder: LocationService.MyBinder? = null
    private var locationClient: AMapLocationClient? = null
    // Created in checkAppVersion and read later by requestExternalPermission when the storage
    // permission is granted.
    private var updateDialog: UpdateDialog? = null

    // The no-argument Handler attaches to the looper of the constructing thread, which is the main
    // thread for an Activity, so the posted runnable can touch views.
    private val handler = Handler()
    // Markers placed by the last successful loadStation, kept so they can be removed before a new
    // set is added.
    private var currentMarkers: ArrayList<Marker>? = ArrayList()

    // Positions match the marker snippets: marker with snippet "3" shows stationList[3]. It is
    // only replaced together with the markers, so the two stay aligned.
    private var stationList: List<StationBean>? = ArrayList()
    var menuFragment:MenuFragment?=null

    // Treats 0.0 as "no fix yet". Only the first broadcast with a non-zero Common.LAT and LON
    // moves the camera to zoom 15 and loads stations, and hasLoadStation blocks every later one.
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            if (!hasLoadStation && Common.LAT != 0.0 && Common.LON != 0.0) {
                hasLoadStation = true
                val update =
                    CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(Common.LAT, Common.LON),15f,0f,0f))
                aMap?.moveCamera(update)
                loadStation()
            }
        }
    }

    // Reposts itself every 3000 ms until removeCallbacks is called, which happens on banner close,
    // onStop, onDestroy and each loadBannerUI.
    private val tipsRunnable = object : Runnable {
        override fun run() {
            showNext()
            handler.postDelayed(this, 3000)
        }
    }
    // Flips to true once and never resets, so later broadcasts never trigger the automatic station
    // load again.
    private var hasLoadStation = false

    var permissionUtils: PermissionUtils? = null
    // Filled in onCreate just before checkAppVersion, which sends it to the server as the current
    // version.
    var appCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The drawer status-bar tint is skipped when Build.MODEL contains the checked substring.
        if (!Build.MODEL.contains("OPPO")) {
            XStatusBarHelper.tintStatusBarForDrawer(this, drawer_main, Color.parseColor("#ef333333"), 0f)
        }
        // Returns before any map setup, receiver registration or service binding. onDestroy still
        // runs on this path, which is why its unbind and unregister calls are wrapped in
        // try/catch.
        if (TextUtils.isEmpty(Common.userId)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        permissionUtils = PermissionUtils()
        // Request code 2 identifies this batch in the permission result callback.
        permissionUtils!!.checkAndRequestMorePermissions(
            this@MainActivity,
            permissionUtils!!.PERMISSIONS,
            2
        )
        // The MapView must get its lifecycle calls forwarded (onCreate, onResume, onPause,
        // onSaveInstanceState, onDestroy), and map_main.map is read only after onCreate.
        map_main.onCreate(savedInstanceState)

        aMap = map_main.map

        setUpMap()

        bindListener()


        // The receiver is registered before the service is bound or started, so a "locate"
        // broadcast sent as soon as the service runs is not missed.
        val filter = IntentFilter()
        filter.addAction("locate")
        registerReceiver(locationReceiver, filter)
        // Binding gives the binder used in onResume. Starting the service as well keeps it alive
        // apart from the binding. From Android O on, startForegroundService requires the service
        // to call startForeground soon after.
        bindService(Intent(this, LocationService::class.java), this, Context.BIND_AUTO_CREATE)
        // Starts the service only when it is not already running, so reopening the screen does not
        // send a second start request.
        if (!Util.isServiceRunning(
                this,
                LocationService::class.java.name
            )
        ) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(
                    Intent(
                        this,
                        LocationService::class.java
                    )
                )
            } else {
                startService(Intent(this, LocationService::class.java))
            }
        }
        homePageTipMessage()

        // Closing the banner also stops the rotation, so tipsRunnable does not keep animating
        // hidden views.
        img_close.setOnClickListener {
            handler.removeCallbacks(tipsRunnable)
            layout_homepage_banner.visibility = View.GONE
            frame_layout_homepage_banner.visibility = View.GONE
        }

        // The announcement request is made only on a fresh start, not when the activity is
        // recreated with saved state, such as after rotation.
        if (savedInstanceState==null){
            queryAdvertInfo()
        }

        // The !! throws if the layout has no fragment_menu holding a MenuFragment.
        menuFragment = (supportFragmentManager.findFragmentById(R.id.fragment_menu) as MenuFragment?)!!
        appCode = DeviceIdUtil.getAppVersion(this)
        checkAppVersion()

    }

    // Only the first element's imageUrl is shown, even when several adverts come back. Non-success
    // codes and errors are ignored. A success with null data would throw at the !!.
    private fun queryAdvertInfo() {

        HttpUtils.handleObservable(BatteryApi.instance().queryAdvertInfo(Common.areaId)).subscribe(object :Observer<HttpResult<JSONArray>>{
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: HttpResult<JSONArray>) {
                when(t.errorCode){
                    Constants.HTTP_RESPONSE_SUC -> {
                        if (t.data!!.size>0){
                            val dialog = AnnouncementDialog()
                            val bundle = Bundle()
                            val jsonObject = t.data!!.getJSONObject(0)
                            bundle.putString("imageUrl",jsonObject.getString("imageUrl"))
                            dialog.arguments = bundle
                            dialog.show(supportFragmentManager,"chooseMapDialog")
                        }
                    }
                }
            }

            override fun onError(e: Throwable) {
            }

        })
    }

    // A value of "1" shows the red dot and any other value hides it. Because onResume calls this,
    // coming back from the message screen refreshes the dot.
    private fun unreadMessageFlag() {
        HttpUtils.handleObservable(BatteryApi.instance().unreadMessageFlag()).subscribe(object : Observer<HttpResult<JSONObject>>{
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: HttpResult<JSONObject>) {
                if (t.data!!.getString("unreadMessageFlag")=="1"){
                    img_red.visibility = View.VISIBLE
                }else{
                    img_red.visibility = View.GONE
                }

            }

            override fun onError(e: Throwable) {
            }

        })
    }

    // Called from onCreate and again from every onResume, so it runs twice on first start.
    // loadBannerUI clears old rows first, so the rows do not pile up.
    private fun homePageTipMessage() {
        HttpUtils.handleObservable(BatteryApi.instance().homePageTipMessage())
            .subscribe(object : Observer<HttpResult<List<HomeMessgae>>> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(message: HttpResult<List<HomeMessgae>>) {
                    loadBannerUI(message.data)
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    // Inflates one single-line, end-ellipsized row per message into the animator layout. With 3
    // messages, the first shows at once, the second after 3 s, then they cycle. Null or an empty
    // list hides both banner containers.
    private fun loadBannerUI(messages: List<HomeMessgae>?) {
        if (messages != null && messages.size > 0) {
            frame_layout_homepage_banner.visibility = View.VISIBLE
            layout_homepage_banner.visibility = View.VISIBLE
            layout_bannerTips_main.removeAllViews()
            for (message in messages) {
                val view = LayoutInflater.from(this).inflate(R.layout.item_tips_normal, null)
                view.findViewById<TextView>(R.id.txt_item_tips_content).apply {
                    setSingleLine(true)
                    ellipsize = TextUtils.TruncateAt.END
                    text = message.message

                }

                layout_bannerTips_main.addView(view)
            }
            // Cleared before reposting, so repeated loads never leave two chains running, which
            // would advance the tips twice as fast.
            handler.removeCallbacks(tipsRunnable)
            if (messages.size > 1) {
                handler.postDelayed(tipsRunnable, 3000)
            } else {
                handler.removeCallbacks(tipsRunnable)
            }
        } else {
            layout_homepage_banner.visibility = View.GONE
            frame_layout_homepage_banner.visibility = View.GONE
        }

    }

    // Rotation stops while the screen is not visible. onResume fetches the tips again, and
    // loadBannerUI reposts the runnable.
    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(tipsRunnable)
    }

    fun showNext() {
        // The synthetic view can be null, for example after the views are gone, and then the step
        // is skipped.
        val viewAnimator = layout_bannerTips_main ?: return
        viewAnimator.setOutAnimation(this, R.anim.slide_out_up)
        viewAnimator.setInAnimation(this, R.anim.slide_in_down)
        viewAnimator.showNext()
    }

    // Every button routes to onClick, which switches on the view id.
    private fun bindListener() {
        btn_main_scan.setOnClickListener(this)
        btn_main_stationList.setOnClickListener(this)
        btn_stationInfo_close.setOnClickListener(this)
        btn_main_location.setOnClickListener(this)
        btn_main_refresh.setOnClickListener(this)
        btn_main_menu.setOnClickListener(this)
        btn_mine.setOnClickListener(this)
        btn_message.setOnClickListener(this)
    }


    private fun setUpMap() {
        // Turns on the location blue dot for the map.
        aMap?.isMyLocationEnabled = true // 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。


        // Sets up the style for the location blue dot.
        val myLocationStyle = MyLocationStyle()//初始化定位蓝点样式类

        // Sets how often the map locates in continuous mode.
        myLocationStyle.interval(2000) //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。

        // Sets the blue dot's location type.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE)

        // Uses the app's own icon for the blue dot.
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location))

        // A zero stroke width and the transparent fill below leave only the icon, with no accuracy
        // circle drawn.
        myLocationStyle.strokeWidth(0f)

        myLocationStyle.radiusFillColor(getColorFromId(R.color.transparent))

        // Applies the blue dot style to the map.
        aMap?.myLocationStyle = myLocationStyle //设置定位蓝点的Style

        val settings = aMap?.uiSettings
        settings?.isZoomControlsEnabled = false
        // Registers this activity so getInfoWindow builds each marker's popup.
        aMap?.setInfoWindowAdapter(this)

    }

    // Reads a stored login flag. This check is separate from the Common.userId test in onCreate.
    fun isLogin(): Boolean {
        return PreferencesUtil.getBooleanPreferences(this, "xmlhasLogin", false)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Recenters on the last fix stored in Common at zoom 15, animated over 200 ms.
            R.id.btn_main_location -> {
                aMap?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            Common.LAT,
                            Common.LON
                        ), 15f
                    ), 200, null
                )
            }
            R.id.btn_main_refresh -> {
                // The tag is null before the first load and true while a station request is in
                // flight (set in onSubscribe), so taps during a load are ignored.
                if (btn_main_refresh.tag == null || !(btn_main_refresh.tag as Boolean)) {
                    loadStation()
                }
            }
            R.id.btn_stationInfo_close -> {
                // Fades the panel out over 300 ms and only sets GONE when the fade ends, so the
                // panel stays visible for the whole fade.
                ObjectAnimator.ofFloat(
                    layout_main_stationInfo,
                    "alpha",
                    1f,
                    0f
                )
                .setDuration(300)
                .apply {
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) = Unit
                        override fun onAnimationEnd(animation: Animator?) {
                            layout_main_stationInfo.visibility = View.GONE
                        }
                        override fun onAnimationCancel(animation: Animator?) = Unit
                        override fun onAnimationStart(animation: Animator?) = Unit

                    })
                    start()
                }

            }
            R.id.btn_main_stationList -> {
                // The station list screen needs a position, so it is blocked until a fix is
                // stored.
                if (Common.LAT == 0.0 || Common.LON == 0.0) {
                    ToastUtil.show(this, "暂无定位信息")
                    return
                }
                ARouter.getInstance().build(RouteCons.POWERSTATION).navigation()

            }
            R.id.btn_mine -> {
                drawer_main.openDrawer(Gravity.START)
                // Each time the drawer opens, the menu fragment fetches its data again.
                menuFragment!!.queryUserMineMenu()
            }
            R.id.btn_message -> {
                startActivity(Intent(this, MeaasgeActivity::class.java))
            }
            R.id.btn_main_scan -> {
                checkUserInfoForBorrowPower()
            }
        }

    }

    // Login is checked only after the server answers. A success code routes to the QR scanner.
    // HTTP_ONFAILURE reads "flag" from data, and each of "0", "1", "3", "4", "5" gets its own
    // prompt text and button label. Any other flag, and any error, shows nothing.
    private fun checkUserInfoForBorrowPower() {
        HttpUtils.handleObservable(BatteryApi.instance().checkUserInfoForBorrowPower())
                .subscribe(object : Observer<HttpResult<JSONObject>>{
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(jsonObjectHttpResult: HttpResult<JSONObject>) {
                        if (!isLogin()) {
                            startActivity(Intent(this@MainActivity,LoginActivity::class.java))
                        } else {
                            if (jsonObjectHttpResult.errorCode==Constants.HTTP_RESPONSE_SUC){
                                ARouter.getInstance().build(RouteCons.SCANQRCODE).navigation()
                            }else if (jsonObjectHttpResult.errorCode==Constants.HTTP_ONFAILURE){
                                val data = jsonObjectHttpResult.data!!
                                val flag = data.getString("flag")
                                when (flag){
                                    "0"->{
                                        showTipsDialog("","请先完成实名认证","去完成",flag)
                                    }
                                    "1"->{
                                        showTipsDialog("","请先完成缴纳押金","我知道了",flag)
                                    }
                                    "3"->{
                                        showTipsDialog("","请支付完成未支付的账单","去支付",flag)
                                    }
                                    "4"->{
                                        showTipsDialog("","暂无生效中的月卡","去购买",flag)
                                    }
                                    "5"->{
                                        showTipsDialog("","如需借电，请先激活月卡","去激活",flag)
                                    }
                                }
                            }


                        }
                    }

                    override fun onError(e: Throwable) {
                    }

                })

    }

    // The flag captured here decides where the dialog's button leads: "0" certification, "3"
    // pending bill, "4" month card purchase, "5" my month card. "1" only dismisses. The title is
    // always passed empty by the caller.
    private fun showTipsDialog(title: String, content: String, btnText: String,flag:String) {
        val tipsDialog = TipsDialog()
        val  bundle = Bundle()
        bundle.putString("title",title)
        bundle.putString("content",content)
        bundle.putString("btnText",btnText)
        tipsDialog.arguments = bundle
        tipsDialog.chooseCallBack(object : TipsDialog.ChooseCallBack{
            override fun choose() {
                when(flag){
                    "0"->{
                        ARouter.getInstance().build(RouteCons.CertificationActivity).navigation()
                        tipsDialog.dismiss()
                    }
                    "1"->{
                        tipsDialog.dismiss()
                    }
                    "3"->{
                        ARouter.getInstance().build(RouteCons.PENDINGBILL).navigation()
                        tipsDialog.dismiss()

                    }
                    "4"->{
                        ARouter.getInstance().build(RouteCons.MONTHCARD).navigation()
                        tipsDialog.dismiss()
                    }
                    "5"->{
                        ARouter.getInstance().build(RouteCons.MYMONTHCARD).navigation()
                        tipsDialog.dismiss()
                    }
                }
            }

        })
        tipsDialog.show(supportFragmentManager,"TipsDialog")
    }

    private fun rotateRefreshBtn() {
        val animation =
            RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 1000
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) = Unit
            override fun onAnimationStart(animation: Animation?) = Unit
            override fun onAnimationEnd(animation: Animation?) {
                btn_main_refresh.tag as Boolean
            }
        })
        btn_main_refresh.startAnimation(animation)
    }

    // Returning null here is allowed because getInfoWindow already supplies the whole window view.
    override fun getInfoContents(marker: Marker?): View? {
        return null
    }

    // Reads the station index back from the marker snippet set in loadStation. toInt throws if the
    // snippet is not numeric, and the !! throws when a marker has no snippet.
    override fun getInfoWindow(marker: Marker?): View {
        val infoView = LayoutInflater.from(this).inflate(R.layout.map_station_info, null)

        val index = marker?.options?.snippet?.toInt()

        val bean = stationList!![index!!]

        val km = calculateKM(Common.LAT, bean.lat, Common.LON, bean.lon)

        // The distance is a whole number of kilometres, with the unit on a second line.
        infoView.findViewById<TextView>(R.id.tv_km).text=km.toString() + "\n" + "公里"
        infoView.findViewById<TextView>(R.id.txt_map_station).text = bean.storeName
        infoView.findViewById<TextView>(R.id.txt_info_battery).text = if(bean.powerNum>0) "当前站点有可用电池" else "当前站点无可用电池"

        // Orange only when checkFlag is "1" and the station's companyFlag is "2". Every other case
        // is blue.
        if ("1" == Common.checkFlag) {
            if("2"==bean.companyFlag){
                infoView.findViewById<TextView>(R.id.tv_km).setBackgroundResource(R.drawable.orange_circle)
            }else{
                infoView.findViewById<TextView>(R.id.tv_km).setBackgroundResource(R.drawable.blue_circle)
            }
        } else {
            infoView.findViewById<TextView>(R.id.tv_km).setBackgroundResource(R.drawable.blue_circle)
        }

        // The listener captures this bean, so the panel always fills with the station whose info
        // window was tapped.
        infoView.setOnClickListener{
            layout_main_stationInfo.visibility = View.VISIBLE
            txt_stationInfo_batteryNum.text = SpannableUtil.changePartTextColor("可换电池${bean.powerNum}块",Color.parseColor("#5D8AFF"), "${bean.powerNum}")
            txt_stationInfo_name.text = bean.storeName
            txt_stationInfo_address.text = bean.address
            txt_stationInfo_time.text = String.format("周一至周日 %s - %s", bean.openStartTime, bean.openEndTime)
            // The partner or unlimited line is shown only when checkFlag is "1". Partner stations
            // (companyFlag "2") include roamCost in the text.
            if ("1" == Common.checkFlag) {
                if ("2" == bean.companyFlag) {
                    ly_stationInfo_out.visibility = View.VISIBLE
                    txt_stationInfo_out.text = String.format("漫游合作站（仅换电，%s元/次）", bean.roamCost)
                } else {
                    ly_stationInfo_out.visibility = View.VISIBLE
                    txt_stationInfo_out.text =
                        "无限续航站"
                }
            } else {
                ly_stationInfo_out.visibility = View.GONE
            }
            txt_stationInfo_tel.text = bean.serviceTel

            // storeType 1 gets the "go to a staffed station to return" text. Any other value says
            // returns are allowed here.
            txt_stationInfo_type.text = if (bean.storeType == 1) "如需归还电池请前往人工站点" else "此站点可以归还电池"

            layout_main_stationInfo.visibility = View.VISIBLE
            // Fades from 0 to 1 over 300 ms, matching the 300 ms fade-out on close.
            ObjectAnimator.ofFloat(layout_main_stationInfo, "alpha", 0f, 1f).setDuration(300).start()
            // Reassigned on every info-window tap, so the map button always navigates to the
            // station last shown.
            btn_stationInfo_map.setOnClickListener {
                val chooseMapDialog = ChooseMapDialog()

                val bundle = Bundle()
                // ChooseMapDialog gets both ends as Parcelable LatLng plus display names for its
                // routing choices.
                bundle.putParcelable("startPoint", LatLng(Common.LAT,Common.LON))
                bundle.putParcelable("endPoint", LatLng(bean.lat,bean.lon))
                bundle.putString("startName", "我的位置")
                bundle.putString("endName", bean.storeName)
                chooseMapDialog.arguments = bundle

                chooseMapDialog.show(supportFragmentManager,"chooseMapDialog")
            }
        }

        return infoView
    }

    // Integer division truncates metres to whole kilometres: 2999.7 m becomes 2999, then 2 km, and
    // any distance under 1000 m shows 0.
    fun calculateKM(lat1: Double, lat2: Double, lon2: Double, lon1: Double): Int {
        return AMapUtils.calculateLineDistance(
                LatLng(lat1, lon1),
                LatLng(lat2, lon2)).toInt() / 1000
    }

    // Fetches stations around the stored position for Common.areaId, then swaps the markers and
    // fits the camera around them. btn_main_refresh.tag serves as the in-flight flag that onClick
    // checks.
    private fun loadStation() {
        HttpUtils.handleObservable(BatteryApi.instance()
                .querySurroundStoreInfo(Common.areaId,Common.LON, Common.LAT))
                .subscribe(object : Observer<HttpResult<List<StationBean>>> {
                    override fun onComplete() {
                        btn_main_refresh.tag = false
                    }
                    override fun onSubscribe(d: Disposable) {
                        btn_main_refresh.tag = true
                    }
                    override fun onNext(result: HttpResult<List<StationBean>>) {
                        // Cleared here as well as in onComplete and onError, so refresh works
                        // again as soon as a result arrives.
                        btn_main_refresh.tag = false

                        if (result.errorCode==Constants.HTTP_RESPONSE_SUC) {
                            // An empty success returns before stationList or the markers change,
                            // so the old markers and their indices stay in step.
                            if (Util.isListEmpty(result.data)) return
                            stationList = result.data
                            // Old markers are removed before new ones are added, so repeated
                            // refreshes do not stack pins.
                            if (!Util.isListEmpty(currentMarkers)) {
                                for (currentMarker in currentMarkers!!) {
                                    currentMarker.remove()
                                }
                                currentMarkers?.clear()
                            }
                            val stationPoints = ArrayList<LatLng>()
                            val markerOptions = ArrayList<MarkerOptions>()
                            for ((index, bean) in result.data!!.withIndex()) {

                                val options = MarkerOptions()
                                // Partner stations (companyFlag "2") get a different pin icon.
                                options.icon(BitmapDescriptorFactory.fromResource(if (bean.companyFlag == "2") R.drawable.ic_my else R.drawable.ic_pin))
                                options.position(LatLng(bean.lat, bean.lon))
                                // The list index is stored as text so getInfoWindow can find this
                                // bean, for example "0" for the first station.
                                options.snippet(index.toString())

                                markerOptions.add(options)

                                stationPoints.add(LatLng(bean.lat, bean.lon))
                            }

                            // The false argument leaves the camera where it is. The bounds
                            // animation below does the framing instead.
                            currentMarkers = aMap?.addMarkers(markerOptions, false)

                            // The bounds include the user's own position, so both the user and
                            // every station fit in view, with 300 px padding, animated over 200
                            // ms.
                            val latLngBounds = MapUtil.getLatLngBounds(LatLng(Common.LAT, Common.LON), stationPoints)
                            aMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 300), 200, null)
                        }
                    }

                    override fun onError(e: Throwable) {
                        btn_main_refresh.tag = false
                    }

                })
    }

    override fun onServiceDisconnected(name: ComponentName?) {

    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // The cast throws if the binder is not LocationService.MyBinder.
        myBinder = service as LocationService.MyBinder
    }

    override fun onResume() {
        super.onResume()
        map_main.onResume()
        // Stop, locate, then start is done on every resume so location restarts when the screen
        // comes back. This is skipped while the binding is still pending.
        myBinder?.stopLocation()
        myBinder?.locate()
        myBinder?.startLocation()
        homePageTipMessage()
        unreadMessageFlag()
    }

    override fun onPause() {
        super.onPause()
        map_main.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map_main.onSaveInstanceState(outState)
    }

    // MapView resources are released first. The try/catch blocks absorb the exceptions from
    // unbinding or unregistering on the login-redirect path, where neither was set up. Removing
    // tipsRunnable stops it from touching views after destruction.
    override fun onDestroy() {
        map_main.onDestroy()
        if (locationClient != null) {
            locationClient?.onDestroy()
            locationClient = null
        }
        try {
            unbindService(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            unregisterReceiver(locationReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        handler.removeCallbacks(tipsRunnable)
        super.onDestroy()
    }
    // A "result" of "1" means an update exists, and the response fields fill a VersionInfo.
    // Integer.parseInt throws NumberFormatException if upgradeFlag is not numeric. The dialog's
    // update button always goes through requestExternalPermission before downloading.
    private fun checkAppVersion() {
        HttpUtils.handleObservable(
            BatteryApi.instance().checkAppVersion(appCode, Constants.SYSTEM_TYPE)
        )
            .subscribe(object : Observer<HttpResult<JSONObject>> {
                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: HttpResult<JSONObject>) {
                    when (t.errorCode) {
                        Constants.HTTP_RESPONSE_SUC -> {
                            val data = t.data
                            if ("1" == data!!.getString("result")) {
                                val versionInfo = VersionInfo()
                                versionInfo.displayMessage = data.getString("appDescript")
                                versionInfo.downloadURL = data.getString("appUrl")
                                versionInfo.version = data.getString("appVer")
                                val forceDown = data.getString("upgradeFlag")
                                versionInfo.forceDown = Integer.parseInt(forceDown)
                                if (versionInfo.forceDown == 0) {
                                    updateDialog = UpdateDialog(this@MainActivity,
                                        this@MainActivity,
                                        data.getString("remark"),
                                        versionInfo
                                    )
                                    updateDialog!!.updateBtn.setOnClickListener { requestExternalPermission() }
                                } else {
                                    updateDialog = UpdateDialog(this@MainActivity,
                                        this@MainActivity,
                                        data.getString("remark"),
                                        versionInfo
                                    )
                                    updateDialog!!.updateBtn.setOnClickListener { requestExternalPermission() }
                                }


                            }
                        }


                    }
                }
            })
    }
    // Request code 113 identifies this request. The download dialog opens only from the granted
    // callback, and only if checkAppVersion has already created updateDialog.
    fun requestExternalPermission() {
        PermissionUtils().checkAndRequestPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            113,
            object : PermissionUtils.PermissionRequestSuccessCallBack{
                override fun onHasPermission() {
                    if (updateDialog != null) {
                        updateDialog!!.showDownloadDialog()
                    }
                }
            })


    }
}
