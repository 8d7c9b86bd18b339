// Stand-in for com.amap.api.maps.UiSettings of the AMap map SDK (a renderer with native
// libraries, not served here). Only the zoom controls setting, which the app calls (to turn them
// off); the stand-in's MapView has no zoom buttons, so the setting is only recorded.
package com.amap.api.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
