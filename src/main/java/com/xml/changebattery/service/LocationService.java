/*
 * Runs a foreground service that takes continuous high-accuracy location fixes every 5 seconds and
 * spreads each successful fix through the app. Each fix updates Common.LAT and Common.LON and,
 * when the city changes, Common.areaId, which the session interceptor reads at re-login. Each fix
 * also saves the area code and address through SpUtil and goes out as a package-only "locate"
 * broadcast. Starting the service and each MyBinder call go through initLocationClient, which
 * builds the option and client once and afterwards only restarts a stopped client.
 */
package com.xml.changebattery.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.xml.changebattery.common.Common;
import com.xml.changebattery.util.SpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * description: 定位服务
 */
public class LocationService extends Service implements AMapLocationListener {

    /**
     * Created once by initLocationClient and reused, so repeated starts never register a second
     * listener.
     */
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new MyBinder, but all of them drive the single client held by this
        // service.
        return new MyBinder();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initLocationClient();
        startAsForeground();
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        // Stops the updates and lets go of this service as the client's listener.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        super.onDestroy();
    }

    /**
     * Lazily creates the shared option and client; on later calls it restarts the client only when
     * it is not already started, e.g. after MyBinder.stopLocation.
     */
    private void initLocationClient() {
        if (mLocationOption==null) {
            mLocationOption = new AMapLocationClientOption();
            //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置是否单次定位。
            mLocationOption.setOnceLocation(false);
            //设置最小刷新间隔5秒。
            mLocationOption.setInterval(5000);
        }
        // First call: registers this service as listener, applies the option and starts updates.
        if (mLocationClient == null) {
            //初始化定位
            mLocationClient = new AMapLocationClient(getApplicationContext());
            //设置定位回调监听
            mLocationClient.setLocationListener(this);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mLocationClient.startLocation();

        } else {
            initLocationOption();
            if (!mLocationClient.isStarted()) {
                mLocationClient.setLocationOption(mLocationOption);
                mLocationClient.startLocation();
            }
        }

    }

    private void initLocationOption() {
        //初始化定位参数
        if (mLocationOption != null) return;
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(false);
        mLocationOption.setInterval(5000);
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        Log.d("LocationService", "==onLocationChanged: ");
        // Fixes that are null or carry a non-zero error code are dropped without any broadcast.
        if (null != amapLocation) {
            //errCode等于0代表定位成功，其他的为定位失败，具体的可以参照官网定位错误码说明
            if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                String newAreaId = amapLocation.getCityCode();
                // A null Common.areaId never equals the new code, so the first fix always stores
                // it; later fixes write to SpUtil only when the city code changes.
                if (!newAreaId.equals(Common.areaId)) {
                    SpUtil spUtil = new SpUtil(getApplicationContext());
                    spUtil.saveData("areaID", newAreaId);
                    Common.areaId = newAreaId;
                }
                //定位成功回调信息，设置相关消息
                Common.LAT = amapLocation.getLatitude();
                Common.LON = amapLocation.getLongitude();
                //保存地址
                SpUtil spUtil = new SpUtil(getApplicationContext());
                spUtil.saveData("Address", amapLocation.getAddress());
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        Locale.getDefault());
                //定位时间
                Date date = new Date(amapLocation.getTime());
                Log.d("获取定位信息>> " + df.format(date), "\n省信息:"
                        + amapLocation.getProvince() + "\n城市信息:"
                        + amapLocation.getCity() + "\n城区信息:"
                        + amapLocation.getDistrict() + "\n城市编码:"
                        + amapLocation.getCityCode() + "\n当前定位结果来源:"
                        + amapLocation.getLocationType() + "\n获取纬度:"
                        + amapLocation.getLatitude() + "\n获取经度:"
                        + amapLocation.getLongitude() + "\n地址:"
                        + amapLocation.getAddress()
                );
                //发送广播给客户端
                Intent intent = new Intent();
                intent.setAction("locate");
                // Restricting the broadcast to this package keeps other apps from receiving the
                // location.
                intent.setPackage(getPackageName());
                intent.putExtra("locationData", amapLocation);
                sendBroadcast(intent);
            }
        }
    }



    /**
     * Promotes the service to the foreground with an empty notification; on Android 8.0 and later
     * a channel must exist first, so it is created before the notification is built on it.
     */
    private void startAsForeground() {
        Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "com.xml.changebattery", "定位服务", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(mChannel);
            }
            notification = new Notification.Builder(getApplicationContext(), "com.xml.changebattery").build();
        } else {
            notification = new Notification();
        }
        // Notification id 1; startForeground requires a non-zero id.
        startForeground(1, notification);
    }

    /**
     * Gives bound clients control over the shared client; locate and startLocation both resolve to
     * initLocationClient.
     */
    public class MyBinder extends Binder {
        public void locate(){
            initLocationClient();
        }

        public void startLocation() {
            initLocationClient();
        }

        /**
         * Pauses updates but keeps the client, so a later startLocation resumes it through the
         * isStarted check.
         */
        public void stopLocation() {
            if (mLocationClient != null) {
                if (mLocationClient.isStarted()) {
                    mLocationClient.stopLocation();
                }
            }
        }
    }
}
