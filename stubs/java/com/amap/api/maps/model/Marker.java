// Stand-in for com.amap.api.maps.model.Marker of the AMap map SDK (a renderer with native
// libraries, not served here). Written from the app's calls: remove(), getOptions().getSnippet(),
// plus position/title/snippet/object and the info-window calls. The map that made it (AMap) does
// the work through the Owner interface.
package com.amap.api.maps.model;

public final class Marker {
    /** Stand-in internal: what AMap does for its markers. */
    public interface Owner {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);
    }

    private final String id;
    private final MarkerOptions options;
    private final Owner owner;
    private Object object;
    private boolean removed;

    /** Stand-in internal: made by AMap.addMarker. */
    public Marker(String id, MarkerOptions options, Owner owner) {
        this.id = id;
        this.owner = owner;
        // A copy, so later changes to the caller's options object do not move the marker.
        this.options = new MarkerOptions().position(options.getPosition()).title(options.getTitle())
                .snippet(options.getSnippet()).icon(options.getIcon());
    }

    public String getId() {
        return id;
    }

    /** The marker's current options (position, title, snippet, icon). */
    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void setTitle(String title) {
        options.title(title);
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void setSnippet(String snippet) {
        options.snippet(snippet);
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void showInfoWindow() {
        if (!removed) owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (!removed) owner.hideInfoWindow(this);
    }

    public void remove() {
        if (removed) return;
        removed = true;
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker " + id + " at " + options.getPosition() + " snippet=" + options.getSnippet();
    }
}
