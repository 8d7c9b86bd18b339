// Stand-in for com.amap.api.services.geocoder.RegeocodeAddress of the AMap search SDK (a client of
// AMap's servers, not served here): what GeocodeSearch found at a point. Outside the place table
// every field is empty.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    private String formatAddress = "";
    private List<PoiItem> pois = new ArrayList<>();

    RegeocodeAddress() {
    }

    void setFormatAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    void setPois(List<PoiItem> pois) {
        this.pois = pois;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    /** POIs within the query's radius, nearest first, with distance and direction set. */
    public List<PoiItem> getPois() {
        return pois;
    }
}
