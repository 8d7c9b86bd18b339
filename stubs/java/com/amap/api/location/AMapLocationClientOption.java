// Stand-in for com.amap.api.location.AMapLocationClientOption of the AMap location SDK (it
// locates a device, not served here). Written from the app's calls: location mode, once, interval,
// location cache.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        /** Network provider only. */
        Battery_Saving,
        /** GPS provider only. */
        Device_Sensors,
        /** The newer of the GPS and network fixes. */
        Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;
    private long interval = 2000;
    private boolean locationCacheEnable = true;

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setOnceLocation(boolean once) {
        this.onceLocation = once;
    }

    public long getInterval() {
        return interval;
    }

    /** Milliseconds between fixes; at least 1000. */
    public void setInterval(long millis) {
        this.interval = Math.max(1000, millis);
    }

    public boolean isLocationCacheEnable() {
        return locationCacheEnable;
    }

    /** Kept for the caller; every fix here is read fresh from the LocationManager anyway. */
    public void setLocationCacheEnable(boolean enable) {
        this.locationCacheEnable = enable;
    }
}
