// Stand-in for com.amap.api.maps.model.BitmapDescriptor of the AMap map SDK (a renderer with
// native libraries, not served here). It names a drawable resource; MapView loads it with its own
// context when it shows the marker or the location icon.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in accessor: the drawable resource this descriptor was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
