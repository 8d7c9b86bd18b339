// Stand-in for com.amap.api.maps.model.Marker of the AMap map SDK (a renderer with native
// libraries, not served here). Written from the app's calls: remove(), getOptions().getSnippet();
// AMap reads the id and position. The map that made it (AMap) does the work through the Owner
// interface.
package com.amap.api.maps.model;

public final class Marker {
    /** Stand-in internal: what AMap does for its markers. */
    public interface Owner {
        void remove(Marker marker);
    }

    private final String id;
    private final MarkerOptions options;
    private final Owner owner;
    private boolean removed;

    /** Stand-in internal: made by AMap.addMarker. */
    public Marker(String id, MarkerOptions options, Owner owner) {
        this.id = id;
        this.owner = owner;
        // A copy, so later changes to the caller's options object do not move the marker.
        this.options = new MarkerOptions().position(options.getPosition())
                .snippet(options.getSnippet()).icon(options.getIcon());
    }

    public String getId() {
        return id;
    }

    /** The marker's current options (position, snippet, icon). */
    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.getPosition();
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
