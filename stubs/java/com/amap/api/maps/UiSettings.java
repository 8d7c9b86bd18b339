// Stand-in for com.amap.api.maps.UiSettings of the AMap map SDK (a renderer with native
// libraries, not served here). Only the zoom controls setting, which the app calls: it shows or
// hides the MapView's +/- buttons.
package com.amap.api.maps;

public final class UiSettings {
    private final MapView mapView;
    private boolean zoomControlsEnabled = true;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        mapView.setZoomControlsVisible(enabled);
    }
}
