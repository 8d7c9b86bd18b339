// Stand-in for com.amap.api.services.poisearch.PoiResult of the AMap search SDK (a client of
// AMap's servers, not served here): one page of a keyword search.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiResult {
    private final PoiSearch.Query query;
    private final ArrayList<PoiItem> pois;

    PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois) {
        this.query = query;
        this.pois = pois;
    }

    /** The very Query object the search was made with. */
    public PoiSearch.Query getQuery() {
        return query;
    }

    public ArrayList<PoiItem> getPois() {
        return pois;
    }
}
