// Stand-in for com.amap.api.maps.AMapUtils of the AMap map SDK (a renderer with native libraries,
// not served here). Only calculateLineDistance, which the app calls.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class AMapUtils {
    private static final double EARTH_RADIUS_M = 6371000.0;

    private AMapUtils() {
    }

    /** Great-circle distance in metres (haversine on a sphere of the earth's mean radius). */
    public static float calculateLineDistance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h))));
    }
}
