// Stand-in for com.amap.api.services.geocoder.RegeocodeQuery of the AMap search SDK (a client of
// AMap's servers, not served here): a point and a radius in metres (GeocodeSearch ignores the
// coordinate type).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private LatLonPoint point;
    private float radius;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public float getRadius() {
        return radius;
    }
}
