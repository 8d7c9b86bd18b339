/*
 * Wraps Android runtime-permission checks and requests around an Activity context. The callback
 * variants sort each outcome into three cases: already granted, denied before (the platform would
 * show a rationale), or denied with no rationale, which the callback interface treats as "don't
 * ask again". The check methods collect the missing permissions, and the request methods ask only
 * for those. After the user answers, the onRequest...Result methods re-examine the grant state to
 * pick a callback. The request and rationale methods cast the context to Activity. toAppSetting
 * opens the app's system settings page for cases where requests no longer show a dialog.
 */
package com.xml.changebattery.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

class PermissionUtils {

    fun checkPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun checkMorePermissions(context: Context, permissions: Array<String>): ArrayList<String> {
        val needRequestPermissionList = ArrayList<String>()
        // Keeps the input order, and a missing permission listed twice appears twice. Example: for
        // [CAMERA, READ_CONTACTS] with only CAMERA granted, the result is [READ_CONTACTS].
        permissions.indices
            .asSequence()
            .filterNot { checkPermission(context, permissions[it]) }
            .forEach { needRequestPermissionList.add(permissions[it]) }
        return needRequestPermissionList
    }

    fun isPermissionRequestSuccess(grantResults: IntArray): Boolean {
        // Only the first result is read, so this fits single-permission requests. An empty array
        // counts as not granted.
        return grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(context: Context, permission: String, requestCode: Int) {
        // The cast throws ClassCastException if the context is not an Activity. The answer arrives
        // in that Activity's onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(context as Activity,
            arrayOf(permission), requestCode)
    }

    fun requestMorePermissions(context: Context, permissionList: ArrayList<String>, requestCode: Int) {
        requestMorePermissions(context, permissionList.toTypedArray(), requestCode)
    }

    fun requestMorePermissions(context: Context, permissions: Array<String>, requestCode: Int) {
        // Skips the platform call when nothing is missing, for example when
        // checkAndRequestMorePermissions found every permission granted.
        if (permissions.isEmpty()) {
            return
        }
        ActivityCompat.requestPermissions(context as Activity, permissions, requestCode)
    }

    fun judgePermission(context: Context, permission: String): Boolean {
        // True when the user denied the permission before without choosing not to be asked again.
        // False both for a permission never requested and for "don't ask again", so either case
        // leads callers to the DontAsk callback.
        return ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, permission)
    }

    val PERMISSION_GET_ACCOUNTS = Manifest.permission.GET_ACCOUNTS

    val PERMISSION_READ_CONTACTS = Manifest.permission.READ_CONTACTS

    val PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE

    val PERMISSION_CAMERA = Manifest.permission.CAMERA

    val PERMISSION_ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION

    val PERMISSION_ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION

    val PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE

    @JvmField
    val PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE

    fun checkAndRequestPermission(
        context: Context, permission: String,
        requestCode: Int
    ) {
        // Nothing is reported when the permission is already granted, and the request's outcome
        // arrives only through the Activity.
        if (!checkPermission(context, permission)) {
            requestPermission(context, permission, requestCode)
        }
    }

    fun checkAndRequestMorePermissions(context: Context,
                                       permissions: Array<String>, requestCode: Int) {
        val needRequestPermissionList = checkMorePermissions(context, permissions)
        requestMorePermissions(context, needRequestPermissionList, requestCode)
    }

    fun checkPermission(context: Context, permission: String, callBack: PermissionCheckCallBack) {
        if (checkPermission(context, permission)) {
            //拥有权限
            callBack.onHasPermission()
        } else {
            // A permission never requested also lands in the DontAsk branch, because the rationale
            // check is false for it.
            if (judgePermission(context, permission)) {
                callBack.onUserHasAlreadyTurnedDown(permission)
            } else {
                callBack.onUserHasAlreadyTurnedDownAndDontAsk(permission)
            }
        }
    }

    fun checkMorePermissions(context: Context, permissions: Array<String>, callBack: PermissionCheckCallBack) {
        val needRequestPermissionList = checkMorePermissions(context, permissions)
        if (needRequestPermissionList.isEmpty()) {
            //已经拥有权限
            callBack.onHasPermission()
        } else {
            // "don't ask again" only when no missing permission would show a rationale
            val isTurnDownAndDontAsk = needRequestPermissionList.none { judgePermission(context, it) }
            // The list holds only missing permissions. Example: with CAMERA granted and
            // READ_CONTACTS denied with a rationale, onUserHasAlreadyTurnedDown receives just
            // READ_CONTACTS.
            val needRequestPermissions = needRequestPermissionList.toTypedArray()
            if (isTurnDownAndDontAsk) {
                callBack.onUserHasAlreadyTurnedDownAndDontAsk(*needRequestPermissions)
            } else {
                callBack.onUserHasAlreadyTurnedDown(*needRequestPermissions)
            }
        }
    }

    fun checkAndRequestPermission(context: Context, permission: String,
                                  requestCode: Int, callBack: PermissionRequestSuccessCallBack) {
        // When the permission is missing, no callback fires here, so the outcome has to be routed
        // through onRequestPermissionResult from the Activity.
        if (checkPermission(context, permission)) {
            //已经拥有权限
            callBack.onHasPermission()
        } else {
            //申请权限
            requestPermission(context, permission, requestCode)
        }
    }

    fun checkAndRequestMorePermissions(context: Context,
                                       permissions: Array<String>, requestCode: Int,
                                       callBack: PermissionRequestSuccessCallBack) {
        val needRequestPermissionList = checkMorePermissions(context, permissions)
        if (needRequestPermissionList.isEmpty()) {
            //已经拥有权限
            callBack.onHasPermission()
        } else {
            //申请权限
            requestMorePermissions(context, needRequestPermissionList, requestCode)
        }
    }

    fun onRequestPermissionResult(context: Context, permission: String,
                                  grantResults: IntArray, callback: PermissionCheckCallBack) {
        // Whether the permission was granted comes from grantResults, while the kind of denial is
        // queried again from the platform.
        if (isPermissionRequestSuccess(grantResults)) {
            //成功
            callback.onHasPermission()
        } else {
            if (judgePermission(context, permission)) {
                callback.onUserHasAlreadyTurnedDown(permission)
            } else {
                callback.onUserHasAlreadyTurnedDownAndDontAsk(permission)
            }
        }
    }

    fun onRequestMorePermissionsResult(context: Context,
                                       permissions: Array<String>, callback: PermissionCheckCallBack) {
        // The grant state is re-read from the system rather than taken from grant results.
        val needRequestPermissionList = checkMorePermissions(context, permissions)
        if (needRequestPermissionList.isEmpty()) {
            callback.onHasPermission()
        } else {
            // Here one missing permission without a rationale is enough for the DontAsk branch,
            // and both callbacks receive the full requested array. Example: [CAMERA,
            // ACCESS_FINE_LOCATION] with CAMERA granted and location denied with no rationale
            // calls DontAsk with both names.
            val isTurnDownAndDontAsk = needRequestPermissionList.any { !judgePermission(context, it) }
            if (isTurnDownAndDontAsk) {
                callback.onUserHasAlreadyTurnedDownAndDontAsk(*permissions)
            } else {
                callback.onUserHasAlreadyTurnedDown(*permissions)
            }
        }
    }

    fun toAppSetting(context: Context) {
        val intent = Intent()
        // NEW_TASK lets this start from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From GINGERBREAD onward the details screen is opened by a package URI. The
        // FROYO-and-earlier branch targets the settings app by class name and passes the package
        // as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", context.packageName, null)
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.action = Intent.ACTION_VIEW
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails")
            intent.putExtra("com.android.settings.ApplicationPkgName", context.packageName)
        }
        context.startActivity(intent)
    }

    /**
     * Used only by the request variants, which report just the already-granted case.
     */
    interface PermissionRequestSuccessCallBack {
        fun onHasPermission()
    }

    /**
     * Implementers handle all three outcomes. The vararg methods receive one name from
     * single-permission checks and several from multi-permission ones.
     */
    interface PermissionCheckCallBack {

        fun onHasPermission()

        /**
         * * 用户曾经拒绝过该权限
         */
        fun onUserHasAlreadyTurnedDown(vararg permission: String)

        /**
         * * 用户选择了「以后不要再询问」，再次申请时不会弹出权限申请对话框，而是直接回调拒绝方法
         * */
        fun onUserHasAlreadyTurnedDownAndDontAsk(vararg permission: String)
    }

    /**
     * A ready-made list of phone state, camera, both location and both storage permissions.
     * GET_ACCOUNTS and READ_CONTACTS are not included.
     */
    val PERMISSIONS = arrayOf(
            PERMISSION_READ_PHONE_STATE,
            PERMISSION_CAMERA,
            PERMISSION_ACCESS_FINE_LOCATION,
            PERMISSION_ACCESS_COARSE_LOCATION,
            PERMISSION_WRITE_EXTERNAL_STORAGE,
            PERMISSION_READ_EXTERNAL_STORAGE)
}
