// Stand-in for com.amap.api.services.geocoder.RegeocodeQuery of the AMap search SDK (a client of
// AMap's servers, not served here): a point, a radius in metres and the point's coordinate type.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private LatLonPoint point;
    private float radius;
    private String latLonType;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public float getRadius() {
        return radius;
    }

    public String getLatLonType() {
        return latLonType;
    }
}
