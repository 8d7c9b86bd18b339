package com.xml.changebattery.http.bean;

/**
 * 优惠券bean类
 */

public class CouponBean {

    /**
     * couponId : 1
     * couponName : 优惠券1
     * couponCost : 20
     * useStatus : 2
     * transferFlag : 0
     * invalidDate : 2019-1-2 12:12:12
     */

    public String couponId;
    public String couponName;
    public String couponCost;
    public String useStatus;
    public String transferFlag;
    /**
     * Dates may be unpadded, e.g. 2019-1-2, so parse leniently.
     */
    public String invalidDate;
}
