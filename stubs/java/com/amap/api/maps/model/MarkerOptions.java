// Stand-in for com.amap.api.maps.model.MarkerOptions of the AMap map SDK (a renderer with native
// libraries, not served here). Written from the app's calls: icon, position, snippet (and the
// getters the app reads through Marker.getOptions()).
package com.amap.api.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String snippet;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
