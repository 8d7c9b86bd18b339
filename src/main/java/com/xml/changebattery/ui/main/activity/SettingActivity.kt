/*
 * Backs a settings screen that shows and clears the app's internal and external cache directories,
 * opens the about and feedback screens, logs out, and checks for a newer app version. The version
 * check runs once in onCreate and again on each tap of its row. A successful check that reports a
 * new version reveals the new-version marker and stores an UpdateDialog in updateDialog. The
 * dialog's update button calls requestExternalPermission, and only once write-storage permission
 * is held does the stored dialog's download dialog open.
 */
package com.xml.changebattery.ui.main.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.xml.changebattery.R
import com.xml.changebattery.common.Common
import com.xml.changebattery.common.Constants
import com.xml.changebattery.common.version.VersionInfo
import com.xml.changebattery.http.BatteryApi
import com.xml.changebattery.http.HttpResult
import com.xml.changebattery.http.HttpUtils
import com.xml.changebattery.ui.login.LoginActivity
import com.xml.changebattery.ui.pop.UpdateDialog
import com.xml.changebattery.util.DeviceIdUtil
import com.xml.changebattery.util.PermissionUtils
import com.xml.changebattery.util.PreferencesUtil
import com.xml.changebattery.util.ToastUtil
import com.xml.changebattery.util.XStatusBarHelper
import com.xml.changebattery.wrapper.BaseActivity

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.io.File
import java.math.BigDecimal

class SettingActivity : BaseActivity() {

    /**
     * Stays null until a check reports a new version, and is replaced by a fresh dialog on every
     * such response.
     */
    private var updateDialog: UpdateDialog? = null
    var appCode = "" //版本Code

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f);
        // getCacheSize throws a NullPointerException when externalCacheDir is null; catching it
        // leaves the size label unchanged.
        try {
            findViewById<TextView>(R.id.tv_size).setText(getCacheSize())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        findViewById<RelativeLayout>(R.id.rl_qignkong).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                clearAllCache(this@SettingActivity)
                try {
                    // The label is recomputed after deletion, so it shows whatever could not be
                    // removed.
                    findViewById<TextView>(R.id.tv_size).setText(getCacheSize())
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
        findViewById<RelativeLayout>(R.id.rl_about_us).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                var intent = Intent(this@SettingActivity, AboutUsActivity::class.java)
                startActivity(intent)
            }
        })
        findViewById<Button>(R.id.btn_menu_logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Stored session data is cleared and the login flag reset before LoginActivity
                // starts, so the login screen opens with no saved session.
                Common.clear(this@SettingActivity)
                PreferencesUtil.setPreferences(this@SettingActivity, "xmlhasLogin", false)
                var intent = Intent(this@SettingActivity, LoginActivity::class.java)
                // Together with FLAG_ACTIVITY_NEW_TASK, this flag drops the existing task, so Back
                // from the login screen does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        })

        findViewById<RelativeLayout>(R.id.rl_updata).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                checkAppVersion()

            }
        })


        // appCode is sent with the version request, so it must be set before checkAppVersion
        // runs.
        appCode = DeviceIdUtil.getAppVersion(this@SettingActivity)
        // Running the check on open lets the marker and dialog appear without a tap.
        checkAppVersion()
        findViewById<RelativeLayout>(R.id.rl_idea).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@SettingActivity, IdeaActivity::class.java))
            }

        })

    }

    private fun checkAppVersion() {
        // onError and onComplete are empty, so a failed request leaves the screen unchanged and
        // shows no message.
        HttpUtils.handleObservable(BatteryApi.instance().checkAppVersion(appCode, Constants.SYSTEM_TYPE)).subscribe(object : Observer<HttpResult<JSONObject>> {
            override fun onComplete() {

            }

            override fun onError(e: Throwable) {

            }

            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(resultHttpResult: HttpResult<JSONObject>) {
                // A response counts as a success only when its error code is present and parses to
                // HTTP_RESPONSE_SUC; a non-numeric code makes toInt throw.
                if (resultHttpResult.getErrorCode() != null && Constants.HTTP_RESPONSE_SUC == resultHttpResult.getErrorCode()!!.toInt()) {
                    val bean = resultHttpResult.getData()!!
                    // A result of "1" means a newer version exists; any other result shows the
                    // server's message as a toast.
                    if ("1" == bean.getString("result")) {
                        findViewById<TextView>(R.id.txt_setting_hasNewVersion).setVisibility(View.VISIBLE)
                        val info = VersionInfo()
                        info.setDisplayMessage(bean.getString("appDescript"))
                        info.setDownloadURL(bean.getString("appUrl"))
                        info.setVersion(bean.getString("appVer"))
                        // upgradeFlag must be an integer string; for example, "0" selects the
                        // non-forced branch below.
                        info.setForceDown(bean.getString("upgradeFlag").toInt())
                        if (info.getForceDown() == 0) {//非强制更新
                            updateDialog = UpdateDialog(this@SettingActivity, this@SettingActivity, bean.getString("remark"), info)
                            // The update button asks for storage permission instead of downloading
                            // directly, so the download dialog can only open after permission is
                            // held.
                            updateDialog!!.getUpdateBtn().setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    requestExternalPermission()
                                }
                            })
                        } else {
                            updateDialog = UpdateDialog(this@SettingActivity, this@SettingActivity, bean.getString("remark"), info)
                            updateDialog!!.getUpdateBtn().setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    requestExternalPermission()
                                }
                            })
                        }
                    } else {
                        ToastUtil.show(this@SettingActivity, resultHttpResult.getMessage())
                    }
                } else {
                    ToastUtil.show(this@SettingActivity, resultHttpResult.getMessage())
                }


            }
        })
    }

    /**
     * 获取缓存文件的大小
     */
    private fun getCacheSize(): String? {
        // Both directory sizes are added as bytes; for example, 1048576 + 524288 gives 1572864
        // before formatting.
        var size = 0.0
        size += getFolderSize(externalCacheDir!!).toDouble()
        size += getFolderSize(cacheDir).toDouble()
        return getFormatSize(size)
    }

    private fun clearAllCache(context: Context) {
        deleteDir(context.cacheDir)
        // The internal cache is always deleted, but the external cache only while external storage
        // is mounted.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            deleteDir(context.externalCacheDir)
        }
    }

    /**
     * Works depth-first: File.delete fails on a non-empty directory, so children are removed
     * before their parent. The first failed child stops the walk and returns false. A plain file
     * skips the loop and is deleted directly, and a null dir returns false. The cache directory
     * itself is also deleted.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()!!
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        return dir?.delete() ?: false
    }

    fun requestExternalPermission() { //这里是写内存的权限，但是已经包括了读内存的权限
        // 113 is the request code for this permission request. The callback here only handles the
        // case where permission is already held or granted.
        PermissionUtils().checkAndRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 113, object : PermissionUtils.PermissionRequestSuccessCallBack {
            override fun onHasPermission() {

                if (updateDialog != null) {
                    updateDialog!!.showDownloadDialog()
                }
            }


        })

    }

    // 获取文件夹大小
    private fun getFolderSize(file: File): Long {
        // Adds up file lengths recursively. If listFiles returns null, the !! throws and the catch
        // returns the total gathered so far, so an unreadable subtree counts as 0.
        var size: Long = 0
        try {
            val fileList = file.listFiles()!!
            for (i in fileList.indices) {
                // 如果下面还有文件
                if (fileList[i].isDirectory) {
                    size = size + getFolderSize(fileList[i])
                } else {
                    size = size + fileList[i].length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return size
    }

    /**
     * 格式化单位
     */
    private fun getFormatSize(size: Double): String? {
        // Bytes become megabytes by dividing by 1024 twice. For example, 1572864 bytes gives 1536
        // KB, then 1.5, which is shown as "1.50MB". 5000 bytes rounds to "0.00MB". The value
        // passes through toString so BigDecimal starts from the double's decimal form.
        val kiloByte = size / 1024
        val megaBytes = BigDecimal((kiloByte / 1024).toString())
        return (megaBytes.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB")
    }
}
