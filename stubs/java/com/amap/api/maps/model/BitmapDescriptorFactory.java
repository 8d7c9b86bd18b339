// Stand-in for com.amap.api.maps.model.BitmapDescriptorFactory of the AMap map SDK (a renderer
// with native libraries, not served here). Only fromResource, which the app calls.
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
