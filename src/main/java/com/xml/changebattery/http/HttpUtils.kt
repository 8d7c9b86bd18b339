/*
 * Helpers shared by the network code. handleObservable runs an RxJava stream's work on the IO
 * scheduler and delivers its results on the Android main thread. isNetworkConnect scans every
 * network the system reports and checks whether any of them is connected.
 */
package com.xml.changebattery.http

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object HttpUtils {
    /**
     * Callers can update views straight from their Observer callbacks because the results are
     * observed on the main thread.
     */
    fun <T> handleObservable(observable: Observable<T>): Observable<T> {
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /*
   * 判断网络是否可用
   */
    fun isNetworkConnect(context: Context): Boolean {
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        val connectivity =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // 获取网络连接管理的对象
        val allNetworkInfo = connectivity.allNetworkInfo
        if (allNetworkInfo != null) {
            // The scan stops at the first network in the CONNECTED state. The other states, such
            // as CONNECTING, do not count.
            for (i in allNetworkInfo.indices) {
                if (allNetworkInfo[i].state == NetworkInfo.State.CONNECTED) {
                    return true
                }
            }
        }
        // This is reached when the array is null, when it is empty, or when no entry is connected.
        return false
    }

    @JvmOverloads
    fun getUrlLink(
        context: Context,
        appKey: String?,
        title: String?,
        bundleData: Bundle? = null
    ) {
    }
}
