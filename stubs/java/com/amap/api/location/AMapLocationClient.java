// Stand-in for com.amap.api.location.AMapLocationClient of the AMap location SDK: the real one
// locates the device through AMap's servers, neither served here. This one reads Android's
// LocationManager (the last known GPS / network position, which a Robolectric run sets through
// ShadowLocationManager), fills the region and address from the AMap stand-ins' place table, and
// reports on the main thread at once and then every option interval until stopped (once with
// onceLocation). Without a location permission or a position it reports a non-zero error code.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.amap.standin.PlaceTable;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            AMapLocation location = locate();
            if (option.isOnceLocation()) {
                started = false;
            } else {
                handler.postDelayed(this, option.getInterval());
            }
            if (listener != null) listener.onLocationChanged(location);
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Starts reporting: the first fix is posted at once. Starting a started client does nothing. */
    public void startLocation() {
        if (started) return;
        started = true;
        handler.post(tick);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(tick);
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = null;
        Location network = null;
        try {
            AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
            if (manager != null && mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
                gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (manager != null && mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
                network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        }
        Location fix = gps;
        if (fix == null || (network != null && network.getTime() > gps.getTime())) fix = network;
        if (fix == null) {
            return failure(AMapLocation.ERROR_CODE_FAILURE_NO_FIX);
        }
        AMapLocation location = new AMapLocation(fix);
        location.setLocationType(fix == gps ? AMapLocation.LOCATION_TYPE_GPS : AMapLocation.LOCATION_TYPE_NETWORK);
        if (location.getTime() == 0) location.setTime(System.currentTimeMillis());
        PlaceTable.Area area = PlaceTable.areaAt(fix.getLatitude(), fix.getLongitude());
        if (area != null) {
            location.setProvince(area.province);
            location.setCity(area.city);
            location.setCityCode(area.cityCode);
            location.setDistrict(area.district);
            location.setAddress(area.address);
        }
        return location;
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static AMapLocation failure(int code) {
        AMapLocation location = new AMapLocation("lbs");
        location.setErrorCode(code);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
