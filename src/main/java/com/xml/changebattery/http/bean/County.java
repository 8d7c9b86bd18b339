/*
 * One county record: its own name and code plus the codes of its city, province and area.
 */
package com.xml.changebattery.http.bean;

public class County {

    /**
     * cityCode : 510500
     * name : 江阳区
     * code : 510502
     * provinceCode : 510000
     * areaCode : 0830
     */

    public String cityCode;
    public String name;
    public String code;
    public String provinceCode;
    public String areaCode;
}
