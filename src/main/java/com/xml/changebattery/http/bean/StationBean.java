package com.xml.changebattery.http.bean;

/**
 * storeType, powerNum, lon and lat bind as numbers, so the JSON must give numbers there. distance
 * and roamCost stay strings.
 */
public class StationBean {

    /**
     * storeId : 0510000013
     * storeName : 动力谷门店17
     * address :
     * storeType : 1
     * powerNum : 1
     * serviceTel :
     * openStartTime : 01:00
     * openEndTime : 23:59
     * roamCost : 10
     * lon :
     * lat :
     * distance : 10000
     * companyFlag : 10000
     */

    public String storeId;
    public String storeName;
    public String address;
    public int storeType;
    public int powerNum;
    public String serviceTel;
    public String openStartTime;
    public String openEndTime;
    public String roamCost;
    public double lon;
    public double lat;
    public String distance;
    public String companyFlag;
}
