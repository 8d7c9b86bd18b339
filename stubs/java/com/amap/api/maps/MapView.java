// Stand-in for com.amap.api.maps.MapView of the AMap 3D map SDK: the real one draws map tiles with
// native libraries and a server, neither served here. This one is a FrameLayout with the lifecycle
// calls the app forwards; it holds the AMap, draws a plain background with the camera written on
// it, and places marker, info-window and my-location views by Web Mercator projection of the
// camera.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.amap.api.maps.MapView.camera";

    /** A view pinned to a map position. */
    private static final class Overlay {
        final View view;
        LatLng position;
        final float anchorY;   // 1 = bottom centre on the point, 0.5 = centre on the point
        final View above;      // when set, the view sits on top of this (pinned) view

        Overlay(View view, LatLng position, float anchorY, View above) {
            this.view = view;
            this.position = position;
            this.anchorY = anchorY;
            this.above = above;
        }
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private final AMap map;
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(0xFFF2EFE9);
        setWillNotDraw(false);
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextSize(10 * density());
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        double[] c = savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (c != null && c.length == 5) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4])));
        }
    }

    public void onResume() {
        map.onResume();
    }

    public void onPause() {
        map.onPause();
    }

    public void onDestroy() {
        map.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition p = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[]{
                p.target.latitude, p.target.longitude, p.zoom, p.tilt, p.bearing});
    }

    // ---- used by AMap ----

    float density() {
        return getResources().getDisplayMetrics().density;
    }

    /** The view's size, or the screen's before the first layout. */
    int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    void addOverlay(View view, LatLng position, float anchorY, View above) {
        overlays.add(new Overlay(view, position, anchorY, above));
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void moveOverlay(View view, LatLng position) {
        for (Overlay o : overlays) {
            if (o.view == view) o.position = position;
        }
        requestLayout();
    }

    void removeOverlay(View view) {
        for (Iterator<Overlay> it = overlays.iterator(); it.hasNext(); ) {
            if (it.next().view == view) it.remove();
        }
        removeView(view);
    }

    void cameraChanged() {
        requestLayout();
        invalidate();
    }

    /** Screen point (pixels in this view) of a map position under the current camera. */
    double[] toScreen(LatLng position) {
        CameraPosition c = map.getCameraPosition();
        double scale = Mercator.scale(c.zoom, density());
        double x = mapWidth() / 2.0 + (Mercator.x(position.longitude) - Mercator.x(c.target.longitude)) * scale;
        double y = mapHeight() / 2.0 + (Mercator.y(position.latitude) - Mercator.y(c.target.latitude)) * scale;
        return new double[]{x, y};
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Overlay o : overlays) {
            if (o.position == null || o.view.getVisibility() == GONE) continue;
            double[] p = toScreen(o.position);
            int w = o.view.getMeasuredWidth();
            int h = o.view.getMeasuredHeight();
            int l = (int) Math.round(p[0] - w / 2.0);
            int t = (int) Math.round(p[1] - h * o.anchorY);
            if (o.above != null) t -= o.above.getMeasuredHeight();
            o.view.layout(l, t, l + w, t + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition c = map.getCameraPosition();
        canvas.drawText(String.format(Locale.US, "AMap stand-in  %.5f, %.5f  z%.1f",
                c.target.latitude, c.target.longitude, c.zoom), 8 * density(), getHeight() - 8 * density(), labelPaint);
    }
}
