// Stand-in for com.amap.api.maps.CameraUpdate of the AMap map SDK (a renderer with native
// libraries, not served here): a change of camera that AMap.moveCamera/animateCamera applies to
// the current camera and the map view's size.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera after this update, from the current one and the view's size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
