// Part of the AMap stand-ins (location, POI search and reverse geocoding stand in for a device and
// AMap's servers, not served here): the small place table they share, read from
// amap/places.json on the class path. Each city gives a city entry, its districts and its POIs;
// each province gives one entry (placed at its first listed city).
package com.amap.standin;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PlaceTable {
    public static final String PROVINCE = "province";
    public static final String CITY = "city";
    public static final String DISTRICT = "district";
    public static final String POI = "poi";

    /** A point farther than this from every district centre is outside the table. */
    private static final double COVERAGE_M = 80_000;
    /** The nearest POI's street address joins the address within this distance. */
    private static final double STREET_M = 1_000;

    public static final class Place {
        public final String kind, name, type, address, province, city, cityCode, adCode, district;
        public final double lat, lon;

        Place(String kind, String name, String type, String address, String province,
              String city, String cityCode, String adCode, String district, double lat, double lon) {
            this.kind = kind;
            this.name = name;
            this.type = type;
            this.address = address;
            this.province = province;
            this.city = city;
            this.cityCode = cityCode;
            this.adCode = adCode;
            this.district = district;
            this.lat = lat;
            this.lon = lon;
        }

        public boolean inCity(String city) {
            return city.equals(cityCode) || city.equals(this.city) || city.equals(adCode)
                    || (!this.city.isEmpty() && this.city.startsWith(city));
        }
    }

    /** What a point lies in: region names and city code, a postal-style address, the nearest POI. */
    public static final class Area {
        public String province, city, cityCode, district, address;
        public Place nearestPoi;
        public double nearestPoiDistance;
    }

    private static List<Place> places;

    private PlaceTable() {
    }

    public static synchronized List<Place> places() {
        if (places == null) places = Collections.unmodifiableList(load());
        return places;
    }

    private static List<Place> load() {
        try (InputStream in = PlaceTable.class.getClassLoader().getResourceAsStream("amap/places.json")) {
            if (in == null) throw new IllegalStateException("amap/places.json is not on the class path");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            JSONArray cities = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("cities");
            List<Place> list = new ArrayList<>();
            Set<String> provinces = new HashSet<>();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject c = cities.getJSONObject(i);
                String province = c.getString("province");
                String city = c.getString("city");
                String cityCode = c.getString("cityCode");
                String cityAd = c.getString("adCode");
                double lat = c.getDouble("lat");
                double lon = c.getDouble("lon");
                if (provinces.add(province) && !province.equals(city)) {
                    String provinceAd = cityAd.substring(0, 2) + "0000";
                    list.add(new Place(PROVINCE, province, "地名地址信息;普通地名;省级地名", "",
                            province, "", cityCode, provinceAd, "", lat, lon));
                }
                list.add(new Place(CITY, city, "地名地址信息;普通地名;地市级地名", "",
                        province, city, cityCode, cityAd, "", lat, lon));
                JSONArray districts = c.getJSONArray("districts");
                for (int d = 0; d < districts.length(); d++) {
                    JSONArray a = districts.getJSONArray(d);
                    list.add(new Place(DISTRICT, a.getString(0), "地名地址信息;普通地名;区县级地名", "",
                            province, city, cityCode, a.getString(1), a.getString(0), a.getDouble(2), a.getDouble(3)));
                }
                JSONArray pois = c.getJSONArray("pois");
                for (int p = 0; p < pois.length(); p++) {
                    JSONArray a = pois.getJSONArray(p);
                    String district = a.getString(2);
                    list.add(new Place(POI, a.getString(0), a.getString(1),
                            a.getString(3), province, city, cityCode, districtCode(districts, district), district,
                            a.getDouble(4), a.getDouble(5)));
                }
            }
            return list;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read amap/places.json", e);
        }
    }

    private static String districtCode(JSONArray districts, String name) throws Exception {
        for (int d = 0; d < districts.length(); d++) {
            if (districts.getJSONArray(d).getString(0).equals(name)) return districts.getJSONArray(d).getString(1);
        }
        return "";
    }

    /**
     * The area holding the point: that of the nearest district centre or POI (a POI knows its
     * district), or null when that is farther than the table's coverage.
     */
    public static Area areaAt(double lat, double lon) {
        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Place p : places()) {
            if (!DISTRICT.equals(p.kind) && !POI.equals(p.kind)) continue;
            double d = distance(lat, lon, p.lat, p.lon);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest == null || best > COVERAGE_M) return null;
        Area area = new Area();
        area.province = nearest.province;
        area.city = nearest.city;
        area.cityCode = nearest.cityCode;
        area.district = nearest.district;
        area.nearestPoiDistance = Double.MAX_VALUE;
        for (Place p : places()) {
            if (!POI.equals(p.kind) || !p.cityCode.equals(nearest.cityCode)) continue;
            double d = distance(lat, lon, p.lat, p.lon);
            if (d < area.nearestPoiDistance) {
                area.nearestPoiDistance = d;
                area.nearestPoi = p;
            }
        }
        String region = area.province.equals(area.city) ? area.city : area.province + area.city;
        boolean street = area.nearestPoi != null && area.nearestPoiDistance <= STREET_M
                && area.nearestPoi.district.equals(area.district);
        area.address = region + area.district + (street ? area.nearestPoi.address : "");
        return area;
    }

    /**
     * Great-circle distance in metres (haversine on a sphere of the earth's mean radius); the one
     * copy, which AMapUtils.calculateLineDistance and the backend stand-in use too.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Compass direction (东, 东北, ...) of the second point as seen from the first. */
    public static String direction(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        String[] names = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
        return names[(int) Math.round(bearing / 45) % 8];
    }

    public static PoiItem toPoiItem(Place p) {
        PoiItem item = new PoiItem(new LatLonPoint(p.lat, p.lon), p.name, p.address);
        item.setProvinceName(p.province);
        item.setCityName(p.city);
        item.setCityCode(p.cityCode);
        item.setAdName(p.district);
        return item;
    }
}
