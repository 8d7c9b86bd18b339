// Stand-in for com.amap.api.services.geocoder.GeocodeSearch of the AMap search SDK: the real one
// asks AMap's servers, not served here. Reverse geocoding over the AMap stand-ins' place table:
// the region and address of the point (nearest district centre or POI) and the POIs within the radius (at most
// 3000 m), nearest first; posted on the main thread with rCode 1000. The coordinate type is
// ignored: the table and the location stand-in share one coordinate system.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.standin.PlaceTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    /** Coordinate type of RegeocodeQuery. */
    public static final String AMAP = "autonavi";

    public static final int CODE_SUCCESS = 1000;
    private static final float MAX_RADIUS = 3000f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RegeocodeResult result = new RegeocodeResult(reverse(query));
                if (listener != null) listener.onRegeocodeSearched(result, CODE_SUCCESS);
            }
        });
    }

    private static RegeocodeAddress reverse(RegeocodeQuery query) {
        RegeocodeAddress address = new RegeocodeAddress();
        final LatLonPoint at = query.getPoint();
        PlaceTable.Area area = PlaceTable.areaAt(at.getLatitude(), at.getLongitude());
        if (area == null) return address;
        address.setFormatAddress(area.address);
        float radius = Math.min(Math.max(0f, query.getRadius()), MAX_RADIUS);
        List<PoiItem> near = new ArrayList<>();
        for (PlaceTable.Place p : PlaceTable.places()) {
            if (!PlaceTable.POI.equals(p.kind)) continue;
            double d = PlaceTable.distance(at.getLatitude(), at.getLongitude(), p.lat, p.lon);
            if (d > radius) continue;
            PoiItem item = PlaceTable.toPoiItem(p);
            item.setDistance((int) Math.round(d));
            item.setDirection(d < 1 ? "" : PlaceTable.direction(at.getLatitude(), at.getLongitude(), p.lat, p.lon));
            near.add(item);
        }
        Collections.sort(near, new Comparator<PoiItem>() {
            @Override
            public int compare(PoiItem a, PoiItem b) {
                return Integer.compare(a.getDistance(), b.getDistance());
            }
        });
        address.setPois(near);
        return address;
    }
}
