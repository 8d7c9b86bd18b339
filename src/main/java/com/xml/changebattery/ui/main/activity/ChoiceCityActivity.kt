/*
 * Shows a four-column grid of cities fetched from the server and returns the tapped city to the
 * calling activity. onCreate sets up the grid and starts the query. A successful response fills
 * the adapter and replaces list. A tap marks that item as selected, then puts its name and id in
 * the result and finishes.
 */
package com.xml.changebattery.ui.main.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.GridView

import com.xml.changebattery.R
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.CityBean
import com.xml.changebattery.ui.main.adapter.CityAdapter
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.util.ArrayList

class ChoiceCityActivity : BaseActivity() {

    var adapter: CityAdapter? = null
    /**
     * Replaced by the server data after a successful response; click positions index into it, so
     * it must hold the same items as the adapter.
     */
    var list: List<CityBean.DataBean>? = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choice_city)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)
        val gridview = findViewById<GridView>(R.id.grid_city)
        gridview.numColumns = 4
        gridview.selector = ColorDrawable(Color.TRANSPARENT)
        // The loading indicator stays up until onError or onComplete dismisses it.
        queryOpenCitys()
        findViewById<GridView>(R.id.grid_city).onItemClickListener=object: AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Clears the select flag on every item so that only the tapped city ends up
                // marked.
                for(i in 0 until this@ChoiceCityActivity.list!!.size){
                    this@ChoiceCityActivity.list!!.get(i).select = false
                }
                this@ChoiceCityActivity.list!!.get(position).select = true
                adapter!!.notifyDataSetChanged()
                var cityName = list!![position].cityName
                var cityId = list!![position].cityId
                var intent =  Intent()
                intent.putExtra("cityName",cityName)
                intent.putExtra("cityId",cityId)
                // The caller reads the "cityName" and "cityId" extras from this result.
                setResult(ACTIVITY_RESULT_SUC,intent)
                finish()
            }

        }
    }


    private fun queryOpenCitys() {
        showLoading()
        HttpUtils.handleObservable(
                BatteryApi.instance().queryOpenCitys()).subscribe(object :
                Observer<HttpResult<List<CityBean.DataBean>>> {
            override fun onSubscribe(d: Disposable) {}
            override fun onError(e: Throwable) { dismissLoading() }
            override fun onComplete() { dismissLoading() }
            override fun onNext(t: HttpResult<List<CityBean.DataBean>>) {
                // Any other errorCode, or a null one, is ignored and leaves the grid as it was.
                if (null != t.errorCode && t.errorCode == Constants.HTTP_RESPONSE_SUC) {
                    // The first success creates the adapter and attaches it to the grid; later
                    // successes only refresh its data.
                    if(adapter == null) {
                        adapter = CityAdapter(this@ChoiceCityActivity)
                        adapter!!.setData(t.data!!)
                        findViewById<GridView>(R.id.grid_city).adapter = adapter
                    }else{
                        adapter!!.setData(t.data!!)
                        adapter!!.notifyDataSetChanged()
                    }
                    list = t.data!!

                }
            }
        })
    }
}
