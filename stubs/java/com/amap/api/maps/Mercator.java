// Part of the stand-in for the AMap map SDK (a renderer with native libraries, not served here):
// Web Mercator arithmetic used to place markers on the MapView and to fit bounds. Coordinates are
// "world" units in [0, 1) at zoom 0; one unit spans 256 dp * 2^zoom on screen.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

final class Mercator {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;
    private static final double MAX_LAT = 85.05112878;

    private Mercator() {
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng toLatLng(double x, double y) {
        double lon = x * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, lon);
    }

    /** Screen pixels per world unit at this zoom. */
    static double scale(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
