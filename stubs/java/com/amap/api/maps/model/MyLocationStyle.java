// Stand-in for com.amap.api.maps.model.MyLocationStyle of the AMap map SDK (a renderer with native
// libraries, not served here). Written from the app's calls. AMap uses interval, type and icon for
// its my-location dot; stroke width and fill colour (the accuracy circle) are kept but not drawn.
package com.amap.api.maps.model;

public class MyLocationStyle {
    /** Show the dot only; the camera stays where it is. */
    public static final int LOCATION_TYPE_SHOW = 0;
    /** Centre the camera on the first fix (the app passes 1). */
    public static final int LOCATION_TYPE_LOCATE = 1;
    /** Centre the camera on every fix. */
    public static final int LOCATION_TYPE_FOLLOW = 2;

    private long interval = 2000;
    private int type = LOCATION_TYPE_LOCATE;
    private BitmapDescriptor icon;
    private float strokeWidth = 1f;
    private int radiusFillColor = 0x220000FF;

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
        this.strokeWidth = width;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        this.radiusFillColor = color;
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

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getRadiusFillColor() {
        return radiusFillColor;
    }
}
