/*
 * Shows a bottom-aligned, non-cancelable picker in which the user chooses a province and then a
 * city, both read from JSON files in the app assets. Each list is parsed once on an IO thread with
 * a Gson built by initGson, kept in a field, and handed to the main thread, where notifyAdapter
 * swaps it into the RecyclerView. A tap on a row calls upTabStatus, which moves currentTab from 0
 * to 1 to 2, and then indicatorAnim, which slides the indicator after the province step and closes
 * the dialog after the city step. On dismissal the chosen city's code, kept in the city TextView's
 * tag, and its name go to the listener, followed by onDismissed. setOnSelectListener has to be
 * called before the dialog is dismissed.
 */
package com.xml.changebattery.ui.pop

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.internal.ConstructorConstructor
import com.google.gson.internal.bind.CollectionTypeAdapterFactory
import com.google.gson.internal.bind.MapTypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.xml.changebattery.R
import com.xml.changebattery.http.bean.County
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

class AddressDialog  : DialogFragment(){

    /**
     * Selection step: 0 while provinces are listed, 1 while cities are listed, 2 once a city is
     * chosen.
     */
    private var currentTab = 0

    private val WC = ViewGroup.LayoutParams.WRAP_CONTENT
    private val MP = ViewGroup.LayoutParams.MATCH_PARENT
    private var measuredHeight = 0f
    private var listener: OnSelectListener? = null
    private var mProgressDialog: ProgressDialog? = null
    private val compositeDisposable = CompositeDisposable()
    private var proviceList = arrayListOf<County>()
    private val cityList = arrayListOf<County>()
    /**
     * Cities grouped by provinceCode, so the grouping loop runs only on the first tap for a
     * province.
     */
    private val cityMap = ConcurrentHashMap<String, ArrayList<County>>()
    private val areaList = arrayListOf<County>()
    private val areaMap = ConcurrentHashMap<String, ArrayList<County>>()
    private val streetList = arrayListOf<County>()
    private val streetMap = ConcurrentHashMap<String, ArrayList<County>>()
    private val handler = Handler()
    private var mAdapter: BaseQuickAdapter<County, BaseViewHolder>? = null
    private var textProvince = ""
    private var textCity = ""
    private var textArea = ""
    private var textStreet = ""


    /**
     * onSelect receives the chosen city's code and name; onDismissed follows every dismissal.
     */
    interface OnSelectListener {
        fun onSelect(code: String?, name: String?)
        fun getHeight(): Int
        fun onDismissed()
    }

    /**
     * Gson adapter for Int: a null is written as JSON null, and any write error is printed and
     * swallowed.
     */
    val INT = object : TypeAdapter<Int?>() {

        override fun write(jsonWriter: JsonWriter, number: Int?) {
            try {
                if (number == null) {
                    jsonWriter.nullValue()
                    return
                }
                jsonWriter.value(number)

            }catch (e:Exception){
                e.printStackTrace()
            }
        }

        // A JSON null, or a value nextInt cannot read such as "abc", comes back as 0 instead of
        // failing the whole parse.
        override fun read(jsonReader: JsonReader): Int {
            try {
                if (jsonReader.peek() === JsonToken.NULL) {
                    jsonReader.nextNull()
                    return 0
                }
                return jsonReader.nextInt()
            }catch (e:Exception){
                e.printStackTrace()
                return 0
            }
        }

    }

    /**
     * setFullWindow uses dialog!!, which works here because DialogFragment creates the dialog
     * before it inflates the view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        //设置成全屏
        setFullWindow(false, Gravity.BOTTOM)
        return inflater.inflate(R.layout.dialog_address, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With this set, back and outside touches do nothing, so the dialog closes only through
        // ivClose or by choosing a city.
        isCancelable = false
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MerchantNormalDialogStyle)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initData()
        initClick()

    }

    private fun initClick() {
        view!!.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            closeDialog()
        }
    }


    private fun closeDialog() {
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        // The tag is set only in upTabStatus at step 1, so onSelect fires only after a city was
        // chosen; closing with ivClose before that reports nothing but onDismissed.
        if (view!!.findViewById<TextView>(R.id.textViewCity).getTag() != null&&view!!.findViewById<TextView>(R.id.textViewCity).getText().toString() != null) {
            listener!!.onSelect(view!!.findViewById<TextView>(R.id.textViewCity).getTag().toString(), view!!.findViewById<TextView>(R.id.textViewCity).getText()
                    .toString())
        }
        // listener must be set before the dialog is dismissed. onDismissed is called on every
        // dismissal, with or without a selection.
        listener!!.onDismissed()
        // Cancels any asset load still running. A disposed CompositeDisposable also disposes
        // anything added later.
        compositeDisposable.dispose()
    }

    // 回调接口
    fun setOnSelectListener(listener: OnSelectListener) {
        this.listener = listener
    }

    /**
     * Sets up the list adapter and starts the province load, whose result replaces the adapter
     * contents on the main thread.
     */
    private fun initData() {
        //初始化RecyclerView
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = object : BaseQuickAdapter<County, BaseViewHolder>(R.layout.item_area) {
            override fun convert(helper: BaseViewHolder, item: County) {
                helper.setText(R.id.textView, item.name)
                helper.getConvertView().setOnClickListener {

                    // Only a province tap loads cities. At step 1 a tap skips this block, records
                    // the city and ends the dialog.
                    if (currentTab == 0) {
                        getCityList(Consumer { counties ->
                            if (cityMap.containsKey(item.code)) {

                                // A province seen before reuses its cached group.
                                notifyAdapter(cityMap[item.code] ?: arrayListOf())

                            } else {
                                // Distributes every city in cityList into cityMap under its
                                // provinceCode key.
                                for (city in cityList) {
                                    if (cityMap.containsKey(item.code) && item.code == city.provinceCode) {
                                        val arrayList = cityMap[item.code]
                                        arrayList?.add(city)
                                        arrayList?.let { cityMap.put(city.provinceCode, it) }

                                    } else {
                                        val arrayList = arrayListOf(city)
                                        cityMap[city.provinceCode] = arrayList
                                    }
                                }

                            }

                            // Replaces the province rows with the tapped province's cities.
                            notifyAdapter(cityMap[item.code]!!)
                        })
                    }
                    // Runs at once, before the city load above delivers, so currentTab is already
                    // 1 when the city rows appear.
                    upTabStatus(item.name, item.code)
                    indicatorAnim()
                }
            }
        }
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        // proviceList is passed directly; notifyAdapter clears the adapter's data and then appends
        // these entries.
        getProvinceList(Consumer {
            notifyAdapter(proviceList)
        })
    }

    /**
     * Same load-once pattern as getProvinceList, for the streets asset.
     */
    private fun getStreetList(consumer: Consumer<ArrayList<County>>){
        val disposable = Observable.create(ObservableOnSubscribe<ArrayList<County>> {
            if (streetList.isEmpty()) {
                val json = this.getJson("address/streets.json", context!!)

                var list: ArrayList<County>? = fromJson(json, object : TypeToken<ArrayList<County>>() {

                }.type
                )
                streetList.addAll(list ?: arrayListOf())
            }
            // If the asset is missing or unparsable the list stays empty, nothing is emitted, and
            // the consumer never runs.
            if (streetList.isNotEmpty()) {
                it.onNext(streetList)
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(consumer, Consumer {})
        compositeDisposable.add(disposable)
    }


    /**
     * Same load-once pattern as getProvinceList, for the areas asset.
     */
    private fun getAreaList(consumer: Consumer<ArrayList<County>>){
        val disposable = Observable.create(ObservableOnSubscribe<ArrayList<County>> {
            if (areaList.isEmpty()) {
                val json = this.getJson("address/areas.json", context!!)

                var list: ArrayList<County>? = fromJson(json, object : TypeToken<ArrayList<County>>() {

                }.type
                )
                areaList.addAll(list ?: arrayListOf())
            }
            if (areaList.isNotEmpty()) {
                it.onNext(areaList)
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(consumer, Consumer {})
        compositeDisposable.add(disposable)
    }


    /**
     * Called after upTabStatus, so currentTab already holds the new step: 1 moves the indicator
     * under the city tab, and 2 closes the dialog.
     */
    internal fun indicatorAnim() {
        val transX: Float
        when (currentTab) {

            1 -> {

                val textPaintProvince = view!!.findViewById<TextView>(R.id.textViewProvince).paint
                transX = textPaintProvince.measureText(textProvince)
                // Offset is the province text width plus 33dp; for example, an 80px-wide name at
                // density 2 gives 80 + 66 = 146px.
                view!!.findViewById<ImageView>(R.id.indicator).animate().translationX(transX +
                        dip2pxf(context!!, 33f)).setDuration(200).start()

            }

            2 -> {
                val textPaintProvince = view!!.findViewById<TextView>(R.id.textViewProvince).paint
                transX = textPaintProvince.measureText(textProvince)
                val textPaintCity = view!!.findViewById<TextView>(R.id.textViewCity).paint
                textPaintCity.measureText(textCity)
                // Choosing a city is the last step, so the dialog closes here and
                // dismissAllowingStateLoss reports the selection.
                this.closeDialog()
            }
        }

    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    fun dip2pxf(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel: 33dp at density 1.5 gives 49.5
        // + 0.5, which is 50px.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * 获取省份列表
     */
    private fun getProvinceList(consumer: Consumer<ArrayList<County>>) {
        // subscribeOn runs the file read and parse on an IO thread and observeOn delivers to the
        // consumer on the main thread; errors, such as context being gone, reach the empty error
        // consumer and nothing is shown.
        val disposable = Observable.create(ObservableOnSubscribe<ArrayList<County>> {

            if (proviceList.isEmpty()) {
                // getJson returns an empty string when the asset can't be read, and fromJson then
                // yields null, which the line below turns into an empty list.
                val json = this.getJson("address/provinces.json", context!!)

                var list: ArrayList<County>? = fromJson(json, object : TypeToken<ArrayList<County>>() {

                }.type
                )
                proviceList.addAll(list ?: arrayListOf())
            }

            if (proviceList.isNotEmpty()) {
                it.onNext(proviceList)
            }

        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(consumer, Consumer {})
        compositeDisposable.add(disposable)
    }


    private fun getCityList(consumer: Consumer<ArrayList<County>>) {
        val disposable = Observable.create(ObservableOnSubscribe<ArrayList<County>> {

            // The list is filled only once per dialog instance, so later calls emit the cached
            // cities without reading the file again.
            if (cityList.isEmpty()) {
                val json = this.getJson("address/cities.json", context!!)

                var list: ArrayList<County>? = fromJson(json, object : TypeToken<ArrayList<County>>() {

                }.type
                )
                cityList.addAll(list ?: arrayListOf())
            }

            if (cityList.isNotEmpty()) {
                it.onNext(cityList)
            }

        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(consumer, Consumer {})
        compositeDisposable.add(disposable)
    }

    /**
     * Records the tapped name for the current step and advances currentTab; any other step value
     * leaves the text and currentTab unchanged.
     */
    internal fun upTabStatus(name: String, code: String) {
        when (currentTab) {

            0 ->
            {
                textProvince = name
                view!!.findViewById<TextView>(R.id.textViewProvince).text = name
                view!!.findViewById<TextView>(R.id.textViewCity).visibility = View.VISIBLE
                currentTab = 1
            }
            1 -> {
                textCity = name
                view!!.findViewById<TextView>(R.id.textViewCity).text = name
                // The city code is kept in the view's tag because dismissAllowingStateLoss reads
                // it from there.
                view!!.findViewById<TextView>(R.id.textViewCity).tag = code
                currentTab=2
            }


        }

        // The highlight follows the new step: after a province tap the city tab is selected, and
        // at step 2 neither tab is.
        view!!.findViewById<TextView>(R.id.textViewProvince).isSelected = currentTab == 0
        view!!.findViewById<TextView>(R.id.textViewCity).isSelected = currentTab == 1

    }
    /**
     * Lines are concatenated without separators, which is harmless for JSON. An IOException leaves
     * whatever was read so far, or an empty string if the file could not be opened.
     */
    fun getJson(fileName: String?, context: Context): String {
        //将json数据变成字符串
        val stringBuilder = StringBuilder()
        try {
            //获取assets资源管理器
            val assetManager = context.assets
            //通过管理器打开文件并读取
            val bf = BufferedReader(InputStreamReader(assetManager.open(fileName)))
            var line: String?
            // use closes the reader and the asset stream, after a failure too.
            bf.use {
                while (bf.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return stringBuilder.toString()
    }
    /**
     * Only a JsonSyntaxException becomes null; other exceptions reach the caller. T is not checked
     * against typeOfT.
     */
    fun <T> fromJson(json: String?, typeOfT: Type?): T? {
        var t: T? = null
        try {
            t = initGson().fromJson<T>(json, typeOfT)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        return t
    }



    /**
     * A new Gson is built for every fromJson call.
     */
    private fun initGson(): Gson {
        val gsonBuilder = GsonBuilder()
        try {
            // Reads GsonBuilder's private instanceCreators map by reflection so that the Map and
            // Collection factories share its instance creators.
            val declaredField = gsonBuilder.javaClass.getDeclaredField("instanceCreators")
            declaredField.isAccessible = true
            val constructorConstructor = ConstructorConstructor(declaredField.get(gsonBuilder) as MutableMap<Type, InstanceCreator<*>?>)
            gsonBuilder.registerTypeAdapterFactory(MapTypeAdapterFactory(constructorConstructor,  false))
            gsonBuilder.registerTypeAdapterFactory(CollectionTypeAdapterFactory(constructorConstructor))
            // Int::class.java is the primitive int type, so INT covers primitive int fields. If
            // the reflection above throws, these registrations are skipped and Gson's defaults
            // apply.
            gsonBuilder.registerTypeAdapter(Int::class.java, INT)
            gsonBuilder.registerTypeAdapter(Int::class.java, INT)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return gsonBuilder.enableComplexMapKeySerialization().create()
    }

    internal fun notifyAdapter(list: ArrayList<County>) {
        // Clearing and then appending makes the adapter show exactly the given list; addData also
        // notifies the RecyclerView.
        mAdapter!!.getData().clear()
        mAdapter!!.addData(list)
    }


    /**
     * 设置全屏
     *
     * @param heightMatch 是否充满高
     * @param gravity     对齐方式
     */
    protected fun setFullWindow(heightMatch: Boolean, gravity: Int) {
        // Zero padding lets MATCH_PARENT width span the whole screen.
        setFullWindow(heightMatch, gravity, 0, 0, 0, 0)
    }

    /**
     * 设置全屏
     *
     * @param heightMatch 是否充满高
     * @param gravity     对齐方式
     */
    protected fun setFullWindow(heightMatch: Boolean, gravity: Int, l: Int, t: Int, r: Int, b: Int) {
        if (dialog!!.window != null) {
            val window = dialog!!.window
            window!!.decorView.setPadding(l, t, r, b)
            window.setGravity(gravity)
            // Width always fills the screen; height fills it only when heightMatch is true,
            // otherwise it wraps the content.
            window.setLayout(MP, if (heightMatch) MP else WC)
        }
    }
    fun setHeight(top: Int) {
    }

}
