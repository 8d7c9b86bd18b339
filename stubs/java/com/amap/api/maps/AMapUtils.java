// Stand-in for com.amap.api.maps.AMapUtils of the AMap map SDK (a renderer with native libraries,
// not served here). Only calculateLineDistance, which the app calls; the great-circle formula is
// PlaceTable.distance, shared with the other stand-ins.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.standin.PlaceTable;

public final class AMapUtils {
    private AMapUtils() {
    }

    /** Great-circle distance in metres (haversine on a sphere of the earth's mean radius). */
    public static float calculateLineDistance(LatLng a, LatLng b) {
        return (float) PlaceTable.distance(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}
