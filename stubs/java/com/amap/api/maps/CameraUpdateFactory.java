// Stand-in for com.amap.api.maps.CameraUpdateFactory of the AMap map SDK (a renderer with native
// libraries, not served here). Written from the app's calls: newCameraPosition, newLatLngZoom,
// newLatLngBounds(bounds, padding).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(position.target, Mercator.clampZoom(position.zoom),
                        position.tilt, position.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(target, Mercator.clampZoom(zoom), current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in the view less padding on
     * every side (the whole view when the padding leaves no room). Tilt and bearing are reset.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                double west = Mercator.x(bounds.southwest.longitude);
                double east = Mercator.x(bounds.northeast.longitude);
                double north = Mercator.y(bounds.northeast.latitude);
                double south = Mercator.y(bounds.southwest.latitude);
                int w = width - 2 * padding > 0 ? width - 2 * padding : width;
                int h = height - 2 * padding > 0 ? height - 2 * padding : height;
                double base = Mercator.scale(0, density);
                double zoomX = east > west ? log2(w / ((east - west) * base)) : Mercator.MAX_ZOOM;
                double zoomY = south > north ? log2(h / ((south - north) * base)) : Mercator.MAX_ZOOM;
                float zoom = Mercator.clampZoom((float) Math.min(zoomX, zoomY));
                LatLng centre = Mercator.toLatLng((west + east) / 2, (north + south) / 2);
                return new CameraPosition(centre, zoom, 0f, 0f);
            }
        };
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
