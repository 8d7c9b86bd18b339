// Stand-in for com.amap.api.services.geocoder.RegeocodeAddress of the AMap search SDK (a client of
// AMap's servers, not served here): what GeocodeSearch found at a point. Outside the place table
// every field is empty.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    private String formatAddress = "";
    private String province = "";
    private String city = "";
    private String cityCode = "";
    private String district = "";
    private String adCode = "";
    private List<PoiItem> pois = new ArrayList<>();

    RegeocodeAddress() {
    }

    void set(String formatAddress, String province, String city, String cityCode, String district, String adCode) {
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
        this.cityCode = cityCode;
        this.district = district;
        this.adCode = adCode;
    }

    void setPois(List<PoiItem> pois) {
        this.pois = pois;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getAdCode() {
        return adCode;
    }

    /** POIs within the query's radius, nearest first, with distance and direction set. */
    public List<PoiItem> getPois() {
        return pois;
    }
}
