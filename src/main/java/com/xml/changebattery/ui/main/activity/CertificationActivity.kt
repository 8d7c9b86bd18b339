/*
 * Runs a real-name certification screen. On open it asks the server for an existing record: if
 * none comes back the form stays as laid out, otherwise the form is filled, locked and handled by
 * its review flag. The two ID card photos come from IDCardCamera and are uploaded to OSS in the
 * background, and their URLs are kept in photo1 and photo2 for the submit call. Submitting, or
 * finding a record under review, opens the QR scan route with request code 100. The scanned text
 * returned to onActivityResult goes to applyUserRealName, which queries the status again on
 * success, and realNameId is shared by all these requests.
 */
package com.xml.changebattery.ui.main.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.wildma.idcardcamera.camera.IDCardCamera
import com.xml.changebattery.R
import com.xml.changebattery.RouteCons
import com.xml.changebattery.common.Common
import com.xml.changebattery.common.Constants
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.http.bean.CertificationBean
import com.xml.changebattery.http.bean.UploadImageBean
import com.xml.changebattery.ui.pop.AddressDialog
import com.xml.changebattery.ui.pop.TipsDialog
import com.xml.changebattery.util.OSSUtil
import com.xml.changebattery.util.SpUtil
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.Util
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_certification.*

/***
 * 实名认证
 */
class CertificationActivity : BaseActivity() {

    // Set to true by the address dialog's onDismissed callback.
    var isShowDialog = false
    // photo1 and photo2 hold the front and back image URLs, filled from the stored record or from
    // a finished upload, and are sent by operationUserRealName.
    var photo1 = ""//前
    var photo2 = ""//后
    // "1" for a first submission; switched to "2" when the user chooses to edit after a failed
    // review.
    var operationType = "1"
    // Empty until a query or a submit returns an id, so the first query sends it empty together
    // with Common.userId.
    var realNameId = ""//id从服务器获取
    // Scanned text from the scan route opened with request code 100, passed to applyUserRealName.
    var result = ""//二维码扫描result
    var cityId = ""
    var cityName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certification)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f)

        editCity.setOnClickListener {
            addressDialog()
        }

        // The card type passed to openCamera comes back as the request code in onActivityResult,
        // which picks front or back by it.
        choice_img_top.setOnClickListener { IDCardCamera.create(this@CertificationActivity).openCamera(IDCardCamera.TYPE_IDCARD_FRONT) }
        choice_img_back.setOnClickListener { IDCardCamera.create(this@CertificationActivity).openCamera(IDCardCamera.TYPE_IDCARD_BACK) }
        btn_sure.setOnClickListener {
            this.operationUserRealName()
        }

        // Runs once here and again after each successful applyUserRealName.
        queryUserRealName()

    }



    /**
     * 查询实名认证
     */

    private fun queryUserRealName() {
        HttpUtils.handleObservable(BatteryApi.instance().queryUserRealName(realNameId, Common.userId)).subscribe(object : Observer<HttpResult<Any>> {
            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(result: HttpResult<Any>) {
                val code = result.errorCode
                if (code == null || code != Constants.HTTP_RESPONSE_SUC || result.data == null) {
                    ToastUtil.show(this@CertificationActivity, result.message)
                } else {
                    // The "CertificationBean" entry was parsed by Gson into untyped maps, so it is
                    // written back to JSON and parsed again into CertificationBean to get typed
                    // fields.
                    val map = result.data as LinkedTreeMap<*, *>
                    val bean = Gson().fromJson(Gson().toJson(map["CertificationBean"]), CertificationBean::class.java)
                    // An existing record locks every view under allview; only the button of the
                    // failed-review dialog unlocks it.
                    setChildrenEnabled(allview, false)
                    edit_identitycard.setText(Editable.Factory.getInstance().newEditable(bean.idCardNumber))
                    editName.setText(Editable.Factory.getInstance().newEditable(bean.realName))
                    editCity.setText(Editable.Factory.getInstance().newEditable(bean.cityName))
                    edit_company.setText(Editable.Factory.getInstance().newEditable(bean.inCompany))
                    edit_live.setText(Editable.Factory.getInstance().newEditable(bean.address))
                    edit_detal.setText(Editable.Factory.getInstance().newEditable(bean.addressDetail))
                    Glide.with(this@CertificationActivity).load(bean.photo1).into(mIvFront)
                    photo1 = bean.photo1
                    photo2 = bean.photo2
                    // Both are sent as cityId and cityName of operationUserRealName, as addressDialog
                    // fills them.
                    cityId = bean.cityId
                    cityName = bean.cityName
                    realNameId = bean.realNameId
                    // The id is stored under the key "realNameId" and mirrored in
                    // Common.realNameId, which applyUserRealName sends.
                    SpUtil(this@CertificationActivity).saveData("realNameId", realNameId)
                    Common.realNameId = bean.realNameId
                    choice_img_top.visibility = View.GONE
                    Glide.with(this@CertificationActivity).load(bean.photo2).into(mIvBack)
                    choice_img_back.visibility = View.GONE
                    btn_sure.visibility = View.GONE

                    // checkFlag "0" is under review, "1" passed, "2" failed; any other value
                    // leaves the form locked with no dialog.
                    if (bean.checkFlag == "0") {//审核中
                        tvtips1.visibility = View.GONE
                        tvTips.visibility = View.VISIBLE
                        ToastUtil.show(this@CertificationActivity, "请向工作人员提交审核信息")
                        // Request code 100 makes the scan result come back to the second branch of
                        // onActivityResult.
                        ARouter.getInstance().build(RouteCons.SCANQRCODE).withString("realNameId", realNameId).withInt("type", 2).navigation(this@CertificationActivity, 100)
                    } else if (bean.checkFlag == "1") {//审核成功
                        val dialog = TipsDialog()
                        val bundle = Bundle()
                        bundle.putString("title", "")
                        bundle.putString("content", "恭喜您\n您的实名认证已通过，快借用电池吧")
                        bundle.putString("btnText", "知道了")
                        dialog.arguments = bundle
                        dialog.chooseCallBack(object : TipsDialog.ChooseCallBack {
                            override fun choose() {
                                dialog.dismiss()
                            }
                        })
                        dialog.show(this@CertificationActivity.supportFragmentManager, "TipsDialog")
                    } else if (bean.checkFlag == "2") {//审核失败
                        val dialog = TipsDialog()
                        val bundle = Bundle()
                        bundle.putString("title", "")
                        bundle.putString("content", "抱歉，审核失败\n请认证填写真实的身份信息")
                        bundle.putString("btnText", "去修改")
                        dialog.arguments = bundle
                        dialog.chooseCallBack(object : TipsDialog.ChooseCallBack {
                            override fun choose() {
                                setChildrenEnabled(allview, true)
                                // The next submit then sends "2" with the realNameId already
                                // loaded, so the stored record is edited instead of a new one
                                // being created.
                                operationType = "2"
                                btn_sure.visibility = View.VISIBLE
                                choice_img_top.visibility = View.VISIBLE
                                choice_img_back.visibility = View.VISIBLE
                            }
                        })
                        dialog.show(this@CertificationActivity.supportFragmentManager, "TipsDialog")
                    }

                }
            }

            override fun onError(e: Throwable) {
                ToastUtil.show(this@CertificationActivity, "网络错误")
            }

            override fun onComplete() {

            }
        })
    }
    /**
     * 实名认证信息提交
     */
    private fun operationUserRealName() {
        // Sends the current form values as they are, with no local checks, so empty fields reach
        // the server as empty strings.
        HttpUtils.handleObservable(BatteryApi.instance().operationUserRealName(
                operationType, realNameId, edit_identitycard.text.toString(), editName.text.toString(), cityId, cityName, edit_company.text.toString(), edit_live.text.toString(), photo1, photo2, photo1, edit_detal.text.toString())).subscribe(object : Observer<HttpResult<Any>> {
            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(result: HttpResult<Any>) {
                val code = result.errorCode
                if (code == null || code != Constants.HTTP_RESPONSE_SUC) {
                    ToastUtil.show(this@CertificationActivity, result.message)
                } else {
                    val map = result.data as LinkedTreeMap<*, *>
                    // The new id is read from the response map with toString, so a missing key
                    // yields the string "null", which would then be stored.
                    realNameId = map["realNameId"].toString()
                    SpUtil(this@CertificationActivity).saveData("realNameId", realNameId)
                    Common.realNameId = realNameId
                    ARouter.getInstance().build(RouteCons.SCANQRCODE).withString("realNameId", realNameId).withInt("type", 2).navigation(this@CertificationActivity, 100)
                }
            }

            override fun onError(e: Throwable) {
                ToastUtil.show(this@CertificationActivity, "网络错误")
            }

            override fun onComplete() {

            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request codes are the card sides of the two openCamera calls in onCreate. An empty
        // path uploads nothing.
        if (resultCode == IDCardCamera.RESULT_CODE) {
            val path = IDCardCamera.getImagePath(data)
            if (!TextUtils.isEmpty(path)) {
                if (requestCode == IDCardCamera.TYPE_IDCARD_FRONT) {//正面
                    val bean = UploadImageBean()
                    bean.path = path
                    // Tag "0" makes the upload callback write photo1 and mIvFront; any other tag
                    // writes photo2 and mIvBack.
                    bean.tag = "0"
                    uploadImage(bean)
                } else if (requestCode == IDCardCamera.TYPE_IDCARD_BACK) {//反面
                    val bean = UploadImageBean()
                    bean.path = path
                    bean.tag = "1"
                    uploadImage(bean)
                }
            }
        } else if (resultCode == ACTIVITY_RESULT_SUC) {
            if (requestCode == 100 && data != null) {
                result = data.getStringExtra("result")
                applyUserRealName()
            }
        }
    }

    /**
     * 申请实名认证
     */
    private fun applyUserRealName() {
        // Sends Common.realNameId, which the query and the submit set together with the realNameId
        // field.
        HttpUtils.handleObservable(BatteryApi.instance().applyUserRealName(result, Common.realNameId)).subscribe(object : Observer<HttpResult<Any>> {
            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(result: HttpResult<Any>) {
                val code = result.errorCode
                if (code == null || code != Constants.HTTP_RESPONSE_SUC) {
                    ToastUtil.show(this@CertificationActivity, result.message)
                } else {
                    queryUserRealName()//申请成功查询审核状态
                }
            }

            override fun onError(e: Throwable) {
                ToastUtil.show(this@CertificationActivity, "网络错误")
            }

            override fun onComplete() {

            }
        })
    }

    // Locks on the activity only while the upload is started; each call gets its own bean and
    // callback, and the returned task is kept on the bean.
    @Synchronized
    private fun uploadImage(uploadImageBean: UploadImageBean) {
        // The object key is the fixed folder plus a random UUID, so repeated photos of the same
        // side never overwrite each other.
        uploadImageBean.uploadImageTask = OSSUtil.upLoadFile(
                applicationContext,
                uploadImageBean.path,
                "image/authentication/formal/",
                Util.getUUID(),
                300,
                UploadImageCallback(uploadImageBean, this@CertificationActivity)
        )

    }

    // Moves OSS upload events onto the thread that builds it through the Handler; since
    // uploadImage is reached from onActivityResult, that is the main thread, where views and photo
    // fields may be changed.
    private class UploadImageCallback(var uploadImageBean: UploadImageBean, var mContext: CertificationActivity) : OSSUtil.UploadCallBack {

        /**
         * Message codes for the handler: progress tick, upload finished, upload failed.
         */
        private var REFRESH_UPLOAD_PROGRESS = 0//刷新进度
        private val UPLOAD_COMPLETE = 1//上传完毕
        private val UPLOAD_FAILED = 2//上传失败
        private val handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when {
                    msg.what == REFRESH_UPLOAD_PROGRESS -> {
                        val bean = msg.obj as UploadImageBean

                    }
                    // The URL is written to photo1 or photo2 before the image is shown, so the
                    // next submit sends the new photo.
                    msg.what == UPLOAD_COMPLETE -> {
                        val bean = msg.obj as UploadImageBean
                        bean.newAddImage = true
                        if ("0" == bean.tag) {
                            mContext.photo1 = bean.url
                            Glide.with(mContext).load(bean.url).into(mContext.mIvFront)
                        } else {
                            mContext.photo2 = bean.url
                            Glide.with(mContext).load(bean.url).into(mContext.mIvBack)
                        }
                    }
                    msg.what == UPLOAD_FAILED -> {
                        ToastUtil.show(mContext, "图片上传失败")
                        val bean = msg.obj as UploadImageBean
                    }
                }
            }
        }
        /**
         * Posts a progress message and reposts itself every 500 ms until hasComplete is set by
         * onSuccess or onFailed.
         */
        private val updateRunnable = object : Runnable {
            override fun run() {
                if (uploadImageBean.hasComplete) {
                    return
                }
                val message = Message.obtain()
                message.what = REFRESH_UPLOAD_PROGRESS
                message.obj = uploadImageBean
                handler.sendMessage(message)

                handler.postDelayed(this, 500)
            }
        }

        init {
            // The first tick fires 500 ms after the callback is created.
            handler.postDelayed(updateRunnable, 500)
        }

        @Synchronized
        override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
            if (uploadImageBean.hasComplete) {
                return
            }
            // Progress is kept in thousandths: 512 of 2048 bytes gives 512 * 1000 / 2048 = 250.
            // Multiplying first in Long keeps the fraction that dividing first would lose.
            val progress = (currentSize * 1000 / totalSize).toInt()
            uploadImageBean.progress = progress
        }

        override fun onSuccess(request: PutObjectRequest, result: PutObjectResult?) {

            // The image url is the read-back host followed by the key of the uploaded object.
            uploadImageBean.url = OSSUtil.HOST + request.objectKey
            // Marked complete before the message is sent, so the polling runnable and onProgress
            // stop; progress 1000 means fully sent.
            uploadImageBean.hasComplete = true
            uploadImageBean.progress = 1000

            val message = Message.obtain()
            message.what = UPLOAD_COMPLETE
            message.obj = uploadImageBean
            handler.sendMessage(message)
        }

        /**
         * A failure also sets hasComplete to stop polling; photo1 and photo2 keep their previous
         * values.
         */
        override fun onFailed(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
            uploadImageBean.hasComplete = true
            val message = Message.obtain()
            message.what = UPLOAD_FAILED
            message.obj = uploadImageBean
            handler.sendMessage(message)
        }

    }


    private fun addressDialog() {
        val dialog = AddressDialog()
        dialog.setOnSelectListener(object : AddressDialog.OnSelectListener {
            override fun onSelect(code: String?, name: String?) {
                // The !! operators throw NullPointerException if the dialog passes a null code or
                // name.
                cityId = code!!
                cityName = name!!
                editCity.text = cityName
            }

            // Dismissal only sets the flag; cityId and cityName change only when a city is
            // selected.
            override fun onDismissed() {
                isShowDialog = true
            }

            override fun getHeight(): Int {
                return 0
            }
        })
        dialog.show(supportFragmentManager, AddressDialog::class.java.simpleName)
    }

    // Enables or disables every descendant of viewGroup, but not viewGroup itself; a null group
    // does nothing.
    fun setChildrenEnabled(viewGroup: ViewGroup?, enabled: Boolean) {
        if (viewGroup == null) {
            return
        }
        // Each child is changed, and nested groups are walked recursively, so a field inside a
        // nested layout is changed too.
        for (i in 0 until viewGroup.childCount) {
            val childView = viewGroup.getChildAt(i)
            childView.isEnabled = enabled
            //递归遍历获取子布局view
            if (childView is ViewGroup) {
                setChildrenEnabled(childView, enabled)
            }
        }
    }

}
