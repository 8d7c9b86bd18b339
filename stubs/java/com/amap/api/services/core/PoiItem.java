// Stand-in for com.amap.api.services.core.PoiItem of the AMap search SDK (a client of AMap's
// servers, not served here). Written from the app's reads: title, snippet (the address),
// latLonPoint, cityCode, cityName, adName, provinceName, direction; the search stand-ins fill it
// from the place table.
package com.amap.api.services.core;

public class PoiItem {
    private final LatLonPoint latLonPoint;
    private final String title;
    private final String snippet;
    private String provinceName = "";
    private String cityName = "";
    private String cityCode = "";
    private String adName = "";
    private String direction = "";
    private int distance = -1;

    public PoiItem(LatLonPoint latLonPoint, String title, String snippet) {
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    /** The street address. */
    public String getSnippet() {
        return snippet;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    /** The district. */
    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    /** Where the item lies from a reverse-geocoded point (东, 东北, ...); empty from keyword search. */
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /** Metres from a reverse-geocoded point; -1 from keyword search. */
    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return title;
    }
}
