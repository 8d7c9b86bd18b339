/*
 * Builds one bounds box covering the user's position and a list of points, for fitting the map
 * around them.
 */
package com.xml.changebattery.util;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import java.util.List;

public class MapUtil {

    /**
     * The smallest bounds holding the center (the user's position) and every point.
     */
    public static LatLngBounds getLatLngBounds(LatLng center, List<LatLng> points) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // A null center or a null list is skipped, so either one may be left out.
        if (center != null) {
            builder.include(center);
        }
        if (points != null) {
            for (LatLng point : points) {
                builder.include(point);
            }
        }
        return builder.build();
    }
}
