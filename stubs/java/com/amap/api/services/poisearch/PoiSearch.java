// Stand-in for com.amap.api.services.poisearch.PoiSearch of the AMap search SDK: the real one asks
// AMap's servers, not served here. This one searches the AMap stand-ins' place table: the keyword
// is a substring of the name, address, district, city or province; places in the query's city
// (city code, adcode or name) come first, and the rest only when the city has none (the city is a
// preference, as with AMap's default cityLimit=false). Best matches first (name equal, name
// contains - POIs before districts -, other fields). The result is posted on the main thread with rCode 1000.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;
import com.amap.standin.PlaceTable;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        /** @param city city code, adcode or name; empty for the whole country */
        public Query(String query, String category, String city) {
            this.queryString = query == null ? "" : query;
            this.category = category == null ? "" : category;
            this.city = city == null ? "" : city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages count from 1; 0 is taken as the first page too. */
        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static final int CODE_SUCCESS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final Query q = query;
        handler.post(new Runnable() {
            @Override
            public void run() {
                PoiResult result = search(q);
                if (listener != null) listener.onPoiSearched(result, CODE_SUCCESS);
            }
        });
    }

    private static PoiResult search(Query q) {
        String key = q.getQueryString().trim();
        List<List<PlaceTable.Place>> inCity = ranks();
        List<List<PlaceTable.Place>> elsewhere = ranks();
        if (!key.isEmpty()) {
            for (PlaceTable.Place p : PlaceTable.places()) {
                int rank;
                if (p.name.equals(key)) rank = 0;
                else if (p.name.contains(key)) rank = PlaceTable.POI.equals(p.kind) ? 1 : 2;
                else if (p.address.contains(key) || p.district.contains(key) || p.city.contains(key)
                        || p.province.contains(key)) rank = 3;
                else continue;
                if (!q.getCategory().isEmpty() && !p.type.contains(q.getCategory())) continue;
                boolean here = q.getCity().isEmpty() || p.inCity(q.getCity());
                (here ? inCity : elsewhere).get(rank).add(p);
            }
        }
        List<PlaceTable.Place> matches = flatten(inCity);
        if (matches.isEmpty()) matches = flatten(elsewhere);
        int size = Math.max(1, q.getPageSize());
        int from = (Math.max(1, q.getPageNum()) - 1) * size;
        ArrayList<PoiItem> page = new ArrayList<>();
        for (int i = from; i < Math.min(matches.size(), from + size); i++) {
            page.add(PlaceTable.toPoiItem(matches.get(i)));
        }
        return new PoiResult(q, page);
    }

    private static List<List<PlaceTable.Place>> ranks() {
        List<List<PlaceTable.Place>> ranks = new ArrayList<>();
        for (int i = 0; i < 4; i++) ranks.add(new ArrayList<PlaceTable.Place>());
        return ranks;
    }

    private static List<PlaceTable.Place> flatten(List<List<PlaceTable.Place>> ranks) {
        List<PlaceTable.Place> all = new ArrayList<>();
        for (List<PlaceTable.Place> r : ranks) all.addAll(r);
        return all;
    }
}
