/*
 * Hosts a single WebView page. onCreate inflates the layout and reads the "url" and "title"
 * extras, then lets the subclass rewrite url through handleUrl. After that, initWeb sets up the
 * WebView settings and clients and loads the page. Both the hardware back key and the title bar
 * back button go through handleBack. It either reports to a JavaScript callback name held in
 * backCallback or paycallBack, or finishes the activity. Results reach the page through
 * webCallback. A receiver for the "login" action sends a re-login result to reLoginCallback and
 * hides the loading dialog through the handler.
 */
package com.xml.changebattery.wrapper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import com.alibaba.fastjson.JSONObject
import com.xml.changebattery.R
import com.xml.changebattery.common.Common
import com.xml.changebattery.common.JSInterface
import com.xml.changebattery.ui.view.BatteryTitleBar
import com.xml.changebattery.util.XStatusBarHelper
import java.util.HashMap

/**
 * A subclass must implement handleUrl, which runs before initWeb so it can change url before the
 * first load. It must also implement onJsMethod.
 */
abstract class BaseWebViewActivity : BaseActivity() {

    /**
     * This value is loaded by initWeb and again by the error-view retry. It can come from the
     * intent extra, from handleUrl or from restored state.
     */
    @JvmField var url: String? = null
    var webView: WebView? = null
    /**
     * These two values only need to differ from each other, because handleMessage tells the two
     * messages apart by what.
     */
    private val msgShowLoading = 1111
    private val msgDismissLoading = 2222
    private var needToCutImage = false
    /**
     * This holds the name of a page JavaScript function. While it is non-empty, back sends a
     * result to the page instead of finishing. It is reset to empty whenever
     * shouldOverrideUrlLoading intercepts a navigation.
     */
    private var backCallback = ""
    private var viewportRatio = 1.0f
    private var chooseImageCallback = ""
    private var reLoginCallback: String = ""
    lateinit var titleBarWebView: BatteryTitleBar
    lateinit var btnWebViewCollection: ImageButton
    lateinit var imWebViewContact: ImageView
    private var scanCodeCallback = ""
    /**
     * This is checked only when backCallback is empty.
     */
    private var paycallBack = ""
    /**
     * Created during construction with the no-argument constructor, so the handler is bound to the
     * main thread's Looper. Any thread can post show or dismiss requests for the loading dialog to
     * it.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (msg != null) {
                when (msg.what) {
                    msgShowLoading -> {
                        showLoading()
                    }
                    msgDismissLoading -> {
                        dismissLoading()
                    }
                }
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs after onCreate has already loaded the intent's url, so the restored value only
        // affects a later retry from the error view.
        url = savedInstanceState.getString("url")
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if (outState != null) {
            // This stores the WebView's current address, which can differ from url after
            // navigation inside the page.
            outState.putString("url", webView!!.url)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because findViewById needs it.
        setContentView(R.layout.activity_web_view)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.white), 0f)
        XStatusBarHelper.setStatusBarDarkMode(this)
        window.setFormat(PixelFormat.TRANSLUCENT)
        initView()
        url = intent.getStringExtra("url")
        titleBarWebView.setTitleText(intent.getStringExtra("title"))
        // The order matters: url is read from the extras first, handleUrl may then adjust it, and
        // only then does initWeb load it.
        bindListener()
        handleUrl(intent.extras)
        initWeb()
        // The title bar back button takes the same path as the hardware back key.
        titleBarWebView.btn_titleBar_back.setOnClickListener {
            handleBack()
        }
        val filter = IntentFilter()
        filter.addAction("login")
        // Paired with unregisterReceiver in finish, or in onDestroy when the activity is destroyed
        // without finish. The "login" action is what delivers the reLogin result back to the page.
        registerReceiver(receiver, filter)
    }

    private fun initView() {
        titleBarWebView = findViewById(R.id.titleBar_webView)
        webView = findViewById(R.id.webView_web)
        btnWebViewCollection = findViewById(R.id.btn_webView_collection)
        imWebViewContact = findViewById<ImageView>(R.id.im_io_webView_contact)
    }

    private fun bindListener() {
        // Tapping the error view hides it and reloads url, which may be the value restored from
        // saved state.
        findViewById<View>(R.id.errorView_web).setOnClickListener {
            findViewById<View>(R.id.errorView_web).visibility = View.GONE
            webView?.loadUrl(url)
        }
    }

    /**
     * 处理页面返回事件
     */
    private fun handleBack() {
        // backCallback takes priority over paycallBack, and finish runs only when both are empty.
        // For example, with backCallback "goBack", the page receives resultCode 100 and an empty
        // message, and the activity stays open.
        if (!TextUtils.isEmpty(backCallback)) {
            //返回回调 只用于webView返回外层的方法时
            runOnUiThread { titleBarWebView.setRightBtnText("", null) }
            val resultObject = JSONObject()
            resultObject["resultCode"] = 100
            resultObject["message"] = ""
            webCallback(resultObject, backCallback)
        } else if (!TextUtils.isEmpty(paycallBack)) {
            //支付返回回调 只用于webView返回外层的方法时
            val resultObject = JSONObject()
            // A payment back is reported with resultCode 0, whereas a plain back is reported with
            // 100.
            resultObject["resultCode"] = 0
            resultObject["message"] = ""
            webCallback(resultObject, paycallBack)
        } else {
            finish()
        }
    }

    private fun initWeb() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView.setWebContentsDebuggingEnabled exists only from API 19, hence the version
            // check.
            WebView.setWebContentsDebuggingEnabled(false)
        }
        val webSettings = webView!!.settings
        val userAgentString = webSettings.userAgentString
        webSettings.userAgentString = userAgentString
        // Pages loaded from file URLs cannot read other files or other origins. Loading file and
        // content URIs themselves is still allowed.
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowContentAccess = true
        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.javaScriptEnabled = true
        webSettings.setAppCacheEnabled(true)
        webSettings.blockNetworkImage = false
        // With no caching, every load goes to the network.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Page scripts reach jsInterface as the global object "app". Only methods marked
        // @JavascriptInterface are visible to them.
        webView!!.addJavascriptInterface(jsInterface, "app")
        webView!!.isDrawingCacheEnabled = true
        val setting = Bundle()
        setting.putBoolean("standardFullScreen", false)
        setting.putBoolean("supportLiteWnd", false)
        setting.putInt("DefaultVideoScreen", 1)
        webView!!.webViewClient = object : WebViewClient() {
            // Returning true always stops the WebView's own navigation. http and https addresses
            // are then loaded manually in this view, and any other scheme, such as "tel:123", is
            // dropped. In both cases backCallback is cleared.
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                if (url.startsWith("http")) {//http和https协议开头的执行正常的流程
                    webView.loadUrl(url)
                }
                backCallback = ""
                return true
            }

            override fun onReceivedSslError(webView: WebView, sslErrorHandler: SslErrorHandler, sslError: SslError) {
                // Any certificate error cancels the request, so such a page never loads.
                sslErrorHandler.cancel()
            }


            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                //在这里显示自定义错误页
                //低于android 6.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return
                }
                findViewById<View>(R.id.errorView_web).visibility = View.VISIBLE
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {

                //在这里显示自定义错误页 (only for the page itself, not for one of its images or scripts)
                if (request.isForMainFrame && request.url.toString().startsWith("http")) {//http和https协议开头的执行正常的流程
                    Log.d("load123", "==onReceivedError: " + request.url.toString())
                    findViewById<View>(R.id.errorView_web).visibility = View.VISIBLE
                }
            }

            override fun onReceivedHttpError(webView: WebView, webResourceRequest: WebResourceRequest, webResourceResponse: WebResourceResponse) {
            }
        }
        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(webView: WebView, newProgress: Int) {
                // The progress bar stays visible while progress is below 100 and is hidden once it
                // reaches 100.
                findViewById<ProgressBar>(R.id.progress_webView)!!.progress = newProgress
                if (newProgress < 100) {
                    findViewById<View>(R.id.progress_webView).visibility = View.VISIBLE

                } else {
                    findViewById<View>(R.id.progress_webView).visibility = View.GONE

                }
            }
        }



        // The load starts after both clients are set, so even the first page goes through them.
        webView!!.loadUrl(url)
    }

    /**
     * 给web发送消息
     */
    protected fun webCallback(resultObject: JSONObject, callBack: String?) {
        // The WebView must be touched on the UI thread, so this posts there, because callers may
        // run on other threads. For example, callBack "onBack" produces a URL of the form
        // javascript:onBack('<json>'), with the JSON text inside single quotes.
        runOnUiThread {
            val result = resultObject.toString()
            webView!!.loadUrl("javascript:$callBack('$result')")
        }
    }

    override fun finish() {
        if (webView != null) {
            try {
                // Any exception from unregistering or clearing is caught, so super.finish always
                // runs. clearCache(true) also removes the disk cache.
                unregisterReceiver(receiver)
                webView!!.clearCache(true)
                webView!!.clearFormData()
            } catch (ex: Exception) {

            }

        }
        super.finish()
    }

    override fun onDestroy() {
        // finish has already unregistered the receiver, unless the activity is destroyed without it.
        if (!isFinishing) unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is always consumed, so the default back behaviour never runs and handleBack
        // decides what happens.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                handleBack()
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }

    }

    /**
     * 针对不同的webView页面 对url名字做不同的处理（拼接或者参数字段不同等等）
     */
    abstract fun handleUrl(bundleData: Bundle?)


    /**
     * The WebView calls this from its own background thread, not the UI thread. The page passes a
     * JSON string, from which this reads the "jumpControl", "params" and "callBack" fields.
     */
    private val jsInterface = object : JSInterface {
        @JavascriptInterface
        override fun appMethod(data: String) {
            val infoObject = JSONObject.parseObject(data)
            val jumpControl = infoObject.getString("jumpControl")
            infoObject.getJSONObject("params")
            infoObject.getString("callBack")
            TextUtils.isEmpty(jumpControl)

        }
    }

    /**
     * 针对不同web页面的js方法，每个web页面去处理
     */
    abstract fun onJsMethod(jumpControl: String, paramsObj: JSONObject, callBack: String)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The receiver acts only when the intent carries reLogin=true and a callback name is
            // stored. It then sends resultCode 100 with Common.sessionId under data.sessionId.
            if (intent.getBooleanExtra("reLogin", false)) {
                if (!TextUtils.isEmpty(reLoginCallback)) {
                    val json = JSONObject()
                    json["resultCode"] = 100
                    json["message"] = "重新登录成功"
                    val dataObj = JSONObject()
                    dataObj["sessionId"] = Common.sessionId
                    json["data"] = dataObj
                    webCallback(json, reLoginCallback)
                    // Dismissal goes through the handler's queue, so it runs on the main thread
                    // after onReceive returns.
                    handler.sendEmptyMessage(msgDismissLoading)
                }
            }
        }
    }

    private val chooseImageMap = HashMap<String, String>()

    companion object {
        private val SCAN_CODE = 1000
        private val PayMent = 101
    }

}
