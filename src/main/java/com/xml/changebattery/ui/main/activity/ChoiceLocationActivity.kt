/*
 * Lets the user pick a location from AMap POI results, found either by typing a keyword
 * (optionally scoped to a city chosen on another screen) or by reverse-geocoding stored
 * coordinates. Typing, city selection and the initial "address" extra all go through
 * doSearchQuery, whose asynchronous answer arrives in onPoiSearched; the locate button goes
 * through getAddress and onRegeocodeSearched. Both callbacks replace poilist, refresh the adapter
 * and toggle the no-data layout. Tapping a row returns that POI's coordinates, city code,
 * direction and title as the activity result and closes the screen.
 */
package com.xml.changebattery.ui.main.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.xml.changebattery.R
import com.xml.changebattery.RouteCons
import com.xml.changebattery.common.Common
import com.xml.changebattery.ui.main.adapter.ChooseMapDistrictAdapter
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

/**
 * Registers itself as the listener for POI search, location and geocode callbacks, so all
 * asynchronous results come back to this one instance on its fields.
 */
class ChoiceLocationActivity : BaseActivity(), PoiSearch.OnPoiSearchListener, AMapLocationListener,
    GeocodeSearch.OnGeocodeSearchListener {
    var poiItems: List<PoiItem> = ArrayList()

    /**
     * Request code used when launching the city picker and matched again in onActivityResult.
     */
    val selectCity = 100

    /**
     * Empty until a city is picked; while cityId is empty, searches are scoped to Common.areaId
     * instead.
     */
    var cityName = ""
    var cityId = ""
    private var locationClientSingle: AMapLocationClient? = null
    private var locationClientSingleOption: AMapLocationClientOption? = null
    private var geocodeSearch: GeocodeSearch? = null
    private var adapter: ChooseMapDistrictAdapter? = null

    //POI信息查询
    private var query: PoiSearch.Query? = null// Poi查询条件类
    private var poiSearch: PoiSearch? = null // POI搜索
    /**
     * Single list shared by both search callbacks, the adapter and the row-click handler; it is
     * replaced wholesale, never edited in place, so row positions always index the list last given
     * to the adapter.
     */
    private var poilist: List<PoiItem>? = ArrayList()
    private val key = ""

    //原始地址纬度
    private var originAddressLat = 0.0

    //原始地址经度
    private var originAddressLon = 0.0
    /**
     * Listeners and adapter are set up before the first search so a fast result finds the adapter
     * already created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choice_location)

        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black),0f)
        bindListener()
        setAdapter()
        var address = intent.getStringExtra("address")
        // Only a non-empty "address" extra starts an immediate search and is shown in tvAddress.
        if (address!!.isNotEmpty()) {
            doSearchQuery(intent.getStringExtra("address"))
            val tvAddress = findViewById<TextView>(R.id.tvAddress)
            tvAddress.text = intent.getStringExtra("address")
        }

        // Created last, but before any click can reach getAddress, which dereferences it with !!.
        geocodeSearch = GeocodeSearch(this)
        geocodeSearch!!.setOnGeocodeSearchListener(this)
    }

    /**
     * 初始化定位
     */
    private fun initLocationClient() {
        // Releases any client from an earlier tap so repeated taps never leave several location
        // clients running.
        locationClientSingle?.onDestroy()
        locationClientSingle = AMapLocationClient(applicationContext)
        locationClientSingle!!.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(amapLocation: AMapLocation?) {}
        })
        initLocationOption()
    }

    /**
     * 初始化定位参数
     */
    private fun initLocationOption() {
        locationClientSingleOption = AMapLocationClientOption()
        // Requests a single fix with caching disabled; the option must be set before startLocation
        // for these settings to apply.
        locationClientSingleOption!!.isOnceLocation = true
        locationClientSingleOption!!.isLocationCacheEnable = false
        locationClientSingle!!.setLocationOption(locationClientSingleOption)
        locationClientSingle!!.startLocation()
    }


    private fun setAdapter() {
        adapter = ChooseMapDistrictAdapter(this, poilist)
        val listView = findViewById<ListView>(R.id.lv_chooseMapDistrict_list)
        listView.adapter = adapter
    }

    private fun bindListener() {
        val editAddress = findViewById<EditText>(R.id.editAddress)
        editAddress.addTextChangedListener(object : TextWatcher {
            // Every edit with non-empty text starts a fresh search; clearing the field starts
            // none, so the list keeps the last results.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                editAddress.text?.let {
                    if (it.isNotEmpty()) {
                        doSearchQuery(editAddress.text.toString())
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        val tvCity=findViewById<TextView>(R.id.tvCity)
        tvCity.setOnClickListener {
            ARouter.getInstance().build(RouteCons.CHOICECITY).navigation(this@ChoiceLocationActivity, selectCity)
        }
        val tvDing=findViewById<TextView>(R.id.tvDing)
        // Starts a one-shot location request, then reverse-geocodes the coordinates held in
        // Common.LAT and Common.LON, so the list reflects those stored values.
        tvDing.setOnClickListener(View.OnClickListener {
            initLocationClient()
            getAddress(LatLonPoint(Common.LAT,Common.LON))
        })
        val lvList=findViewById<ListView>(R.id.lv_chooseMapDistrict_list)
        lvList.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, id ->
                val intent = Intent()
                //将经纬度，城市编码，方向，标题作为返回参数
                intent.putExtra("latitude",
                    poilist!![position].latLonPoint.getLatitude())
                // poilist holds the same items last passed to the adapter, so the clicked position
                // maps to the displayed row.
                intent.putExtra("longitude",
                    poilist!![position].latLonPoint.getLongitude())
                intent.putExtra("cityCode", poilist!![position].getCityCode())
                intent.putExtra("direction", poilist!![position].getDirection())
                intent.putExtra("title", poilist!![position].getTitle())
                setResult(ACTIVITY_RESULT_SUC, intent)
                finish()
            }
    }

    /**
     * 通过关键字搜寻数据
     */
    fun doSearchQuery(key: String?) {
        // An empty or null key falls back to whatever is currently typed in editAddress.
        var key = key
        if (TextUtils.isEmpty(key)) {
            val editAddress = findViewById<EditText>(R.id.editAddress)
            key= editAddress.text.toString()

        }
        // The search is scoped to the picked cityId when there is one, otherwise to Common.areaId;
        // the type filter is left empty.
        query = PoiSearch.Query(key, "", if (cityId.isEmpty()) Common.areaId else cityId) // 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）

        // Only the first page of at most 20 items is ever requested; later pages are not fetched.
        query?.pageSize = 20 // 设置每页最多返回多少条poiitem
        query?.pageNum = 0 // 设置查第一页
        // A new PoiSearch and query are built per call, and query is overwritten, which
        // onPoiSearched relies on to recognise the latest request.
        poiSearch = PoiSearch(this, query) // 初始化poISearch对象
        poiSearch?.setOnPoiSearchListener(this) // 设置数据返回的监听器
        poiSearch?.searchPOIAsyn() // 执行查询操作
    }

    /**
     * POI数据查询回调方法
     */
    override fun onPoiSearched(result: PoiResult?, rCode: Int) {
        if (rCode == 1000) { // 如果搜索成功
            if (result != null && result.query != null) {
                if (result.pois != null && result.pois.size > 0) {
                    // Taken from the first raw result, before filtering and before the stale-query
                    // check, so even an outdated response updates these coordinates.
                    originAddressLat = result.pois[0].latLonPoint.getLatitude() // 第一条结果的纬度
                    originAddressLon = result.pois[0].latLonPoint.getLongitude() // 第一条结果的经度
                }
                // Each keystroke starts a new search, so responses to older queries are ignored
                // here; only the one matching the current query object updates the list.
                if (result.query == query) { // 是否是同一条
                    val list: MutableList<PoiItem> = ArrayList()
                    // Example: a POI whose title equals its adName, such as a district returned as
                    // its own result, is skipped, as are titles equal to the city or province
                    // name.
                    for (i in result.pois.indices) {
                        // 不显示与区、市、省同名的结果
                        if (!(result.pois[i].title == result.pois[i].adName
                                    || result.pois[i].title == result.pois[i].cityName
                                    || result.pois[i].title == result.pois[i].provinceName)
                        ) {
                            list.add(result.pois[i])
                        }
                    }
                    poilist = list
                    adapter!!.notifyDataSetChanged(poilist!!)
                    // An empty list after filtering shows the no-data layout; otherwise it is
                    // hidden.
                    if (poilist!!.size == 0) {
                        val noDataLayout = findViewById<LinearLayout>(R.id.noDataLayout)
                        noDataLayout.visibility = View.VISIBLE
                    } else {
                        val noDataLayout = findViewById<LinearLayout>(R.id.noDataLayout)
                        noDataLayout.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {}
    /**
     * Only results reported as ACTIVITY_RESULT_SUC for the city-picker request code are handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == ACTIVITY_RESULT_SUC) {
            when (requestCode) {
                selectCity -> {
                    if (data!=null){
                        val intent = this.intent
                        // The previous city name and id are written into this activity's launch
                        // intent before the fields are overwritten with the picker's values.
                        intent.putExtra("cityName", cityName)
                        intent.putExtra("cityId", cityId)
                        cityName = data.getStringExtra("cityName") as String
                        cityId = data.getStringExtra("cityId") as String
                        val tvCity = findViewById<TextView>(R.id.tvCity)
                        tvCity.text=cityName
                        // Searching by the city name refreshes the list for the new city; because
                        // cityId is already updated, the search is scoped to it.
                        doSearchQuery(cityName)
                    }
                }
            }
        }
    }

    /**
     * Releases the location client before the base class tears the activity down.
     */
    override fun onDestroy() {
        locationClientSingle?.onDestroy()
        super.onDestroy()
    }

    /**
     * 坐标转地址
     */
    private fun getAddress(latLonPoint: LatLonPoint) {
        // Asks for the address and nearby POIs within 200 metres of the point, with coordinates in
        // AMap's system; the answer arrives in onRegeocodeSearched.
        val query = RegeocodeQuery(latLonPoint, 200f, GeocodeSearch.AMAP)
        geocodeSearch!!.getFromLocationAsyn(query)
    }

    override fun onLocationChanged(amapLocation: AMapLocation?) {
        TODO("Not yet implemented")
    }

    /**
     * Unlike onPoiSearched, this neither filters out region-named POIs nor checks for an outdated
     * request; any successful answer replaces the list.
     */
    override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
        if (rCode == 1000) {
            if (result != null && result.regeocodeAddress != null && result.regeocodeAddress.formatAddress != null) {
                // A null POI list from the geocoder becomes an empty list, so the code below can
                // use !! on poilist.
                poilist = result.regeocodeAddress.pois ?: ArrayList()
                // When no POIs come back, the no-data layout is shown and the list is emptied.
                if (poilist==null||poilist!!.isEmpty()){
                    adapter!!.notifyDataSetChanged(poilist!!)
                    if (poilist!!.size == 0) {
                        val noDataLayout = findViewById<LinearLayout>(R.id.noDataLayout)
                        noDataLayout.visibility = View.VISIBLE
                    } else {
                        val noDataLayout = findViewById<LinearLayout>(R.id.noDataLayout)
                        noDataLayout.visibility = View.GONE
                    }
                    return
                }
                // The first nearby POI supplies the stored coordinates; the no-data layout is
                // hidden because the list has items here.
                val  item = poilist!![0]
                originAddressLat = item.latLonPoint.getLatitude() // 获取反编码出来的纬度
                originAddressLon = item.latLonPoint.getLongitude() // 获取反编码出来的经度
                findViewById<LinearLayout>(R.id.noDataLayout).visibility = View.GONE
                adapter!!.notifyDataSetChanged(poilist!!)
            }
        }
    }

    override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {

    }
}
