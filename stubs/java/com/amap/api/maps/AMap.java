// Stand-in for com.amap.api.maps.AMap of the AMap 3D map SDK: the real one is a renderer with
// native libraries, not served here. Written from the app's calls (MainActivity): camera state
// that moveCamera/animateCamera apply and getCameraPosition reports; markers shown as clickable
// views on the MapView; a tap on a marker shows the InfoWindowAdapter's view above the marker; the
// my-location dot fed by the AMap location stand-in when setMyLocationEnabled(true).
package com.amap.api.maps;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** Zoom the camera takes on the first fix in LOCATION_TYPE_LOCATE. */
    private static final float LOCATE_ZOOM = 17f;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings;
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);

    private final Map<Marker, View> markerViews = new HashMap<>();
    private int markerCount;
    private Marker infoMarker;
    private View infoView;

    private InfoWindowAdapter infoWindowAdapter;

    private CancelableCallback pendingCallback;
    private Runnable pendingFinish;

    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private AMapLocationClient locationClient;
    private ImageView myLocationView;
    private boolean located;
    private boolean paused;
    private boolean destroyed;

    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void remove(Marker marker) {
            if (marker == infoMarker) hideInfo();
            View view = markerViews.remove(marker);
            if (view != null) mapView.removeOverlay(view);
        }
    };

    AMap(MapView mapView) {
        this.mapView = mapView;
        this.uiSettings = new UiSettings();
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        cancelPendingAnimation();
        apply(update);
    }

    /**
     * The new camera takes effect at once (getCameraPosition reports it); the callback's onFinish
     * comes after the duration, or onCancel when another camera change comes first.
     */
    public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
        cancelPendingAnimation();
        apply(update);
        if (callback != null) {
            pendingCallback = callback;
            pendingFinish = new Runnable() {
                @Override
                public void run() {
                    pendingCallback = null;
                    pendingFinish = null;
                    callback.onFinish();
                }
            };
            handler.postDelayed(pendingFinish, Math.max(0, durationMs));
        }
    }

    private void cancelPendingAnimation() {
        if (pendingFinish != null) {
            handler.removeCallbacks(pendingFinish);
            CancelableCallback callback = pendingCallback;
            pendingFinish = null;
            pendingCallback = null;
            callback.onCancel();
        }
    }

    private void apply(CameraUpdate update) {
        camera = update.apply(camera, mapView.mapWidth(), mapView.mapHeight(), mapView.density());
        mapView.cameraChanged();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- markers and info windows ----

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker("Marker" + (++markerCount), options, owner);
        ImageView view = new ImageView(mapView.getContext());
        // A marker without an icon, or whose icon resource cannot be loaded, is drawn here as a 14
        // dp red dot with a white rim, not as AMap's default pin image.
        view.setImageDrawable(load(options.getIcon(), 0xFFE53935, 14));
        view.setTag(marker);
        view.setContentDescription(marker.getId());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo(marker);
            }
        });
        if (marker.getPosition() == null) view.setVisibility(View.GONE);
        markerViews.put(marker, view);
        mapView.addOverlay(view, marker.getPosition(), 1f, null);
        return marker;
    }

    /** Adds every marker; with moveToCenter the camera fits them all. */
    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        ArrayList<Marker> added = new ArrayList<>();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        boolean any = false;
        for (MarkerOptions o : options) {
            added.add(addMarker(o));
            if (o.getPosition() != null) {
                bounds.include(o.getPosition());
                any = true;
            }
        }
        if (moveToCenter && any) {
            moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));
        }
        return added;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    private void showInfo(Marker marker) {
        hideInfo();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) window = frame(contents);
            }
        }
        // With no adapter, or when both adapter methods return null, this stub shows no window at
        // all, unlike AMap, which falls back to its default info window showing the marker's title
        // and snippet.
        if (window == null) return;
        if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
        infoMarker = marker;
        infoView = window;
        mapView.addOverlay(window, marker.getPosition(), 1f, markerViews.get(marker));
    }

    private void hideInfo() {
        if (infoView != null) mapView.removeOverlay(infoView);
        infoView = null;
        infoMarker = null;
    }

    private View frame(View contents) {
        FrameLayout frame = new FrameLayout(mapView.getContext());
        frame.setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * mapView.density());
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(contents);
        return frame;
    }

    /** The descriptor's drawable, or a dot of the given colour and size (dp). */
    private Drawable load(BitmapDescriptor descriptor, int colour, int sizeDp) {
        if (descriptor != null) {
            try {
                Drawable d = mapView.getContext().getResources().getDrawable(descriptor.getResourceId(), null);
                if (d != null) return d;
            } catch (RuntimeException notFound) {
                // fall through to the dot
            }
        }
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(colour);
        int size = (int) (sizeDp * mapView.density());
        dot.setSize(size, size);
        dot.setStroke((int) (2 * mapView.density()), Color.WHITE);
        return dot;
    }

    // ---- my location ----

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Shows the device's position (from the location stand-in) as a dot, per the style's type. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            startLocating();
        } else {
            if (locationClient != null) locationClient.stopLocation();
            if (myLocationView != null) mapView.removeOverlay(myLocationView);
            myLocationView = null;
            located = false;
        }
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        if (myLocationView != null) myLocationView.setImageDrawable(load(style.getMyLocationIcon(), 0xFF1E88E5, 16));
        if (locationClient != null) locationClient.setLocationOption(locationOption());
    }

    private AMapLocationClientOption locationOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(false);
        option.setInterval(myLocationStyle.getInterval());
        return option;
    }

    private void startLocating() {
        if (destroyed || paused) return;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(mapView.getContext());
            locationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    onMyLocation(location);
                }
            });
        }
        locationClient.setLocationOption(locationOption());
        if (!locationClient.isStarted()) locationClient.startLocation();
    }

    private void onMyLocation(AMapLocation location) {
        if (location == null || location.getErrorCode() != 0 || !myLocationEnabled) return;
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        if (myLocationView == null) {
            myLocationView = new ImageView(mapView.getContext());
            myLocationView.setImageDrawable(load(myLocationStyle.getMyLocationIcon(), 0xFF1E88E5, 16));
            mapView.addOverlay(myLocationView, position, 0.5f, null);
        } else {
            mapView.moveOverlay(myLocationView, position);
        }
        int type = myLocationStyle.getMyLocationType();
        if (type == MyLocationStyle.LOCATION_TYPE_LOCATE && !located) {
            apply(CameraUpdateFactory.newLatLngZoom(position, LOCATE_ZOOM));
        }
        located = true;
    }

    // ---- lifecycle from MapView ----

    void onResume() {
        paused = false;
        if (myLocationEnabled) startLocating();
    }

    void onPause() {
        paused = true;
        if (locationClient != null) locationClient.stopLocation();
    }

    void onDestroy() {
        destroyed = true;
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
        if (pendingFinish != null) handler.removeCallbacks(pendingFinish);
        pendingFinish = null;
        pendingCallback = null;
    }
}
