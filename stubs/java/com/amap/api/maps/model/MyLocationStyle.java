// Stand-in for com.amap.api.maps.model.MyLocationStyle of the AMap map SDK (a renderer with native
// libraries, not served here). Written from the app's calls. AMap uses interval, type and icon for
// its my-location dot; stroke width and fill colour (the accuracy circle, which the app hides) are
// taken but not drawn.
package com.amap.api.maps.model;

public class MyLocationStyle {
    /** Centre the camera on the first fix (the app passes 1). */
    public static final int LOCATION_TYPE_LOCATE = 1;

    private long interval = 2000;
    private int type = LOCATION_TYPE_LOCATE;
    private BitmapDescriptor icon;

    public MyLocationStyle interval(long millis) {
        this.interval = millis;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getMyLocationType() {
        return type;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return icon;
    }
}
