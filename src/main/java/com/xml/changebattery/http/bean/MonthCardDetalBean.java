package com.xml.changebattery.http.bean;

/**
 * startDate and endDate may be unpadded, e.g. 2018-4-4 to 2018-4-7. All values are raw strings.
 */
public class MonthCardDetalBean {

    /**
     * cardId : 0329155129000003
     * cardName : 武山路分站03
     * cardCost : 2018-03-30 21:33:13
     * cardInvalidDays : 45A
     * refundFlag : 45A
     * startDate : 2018-4-4
     * endDate : 2018-4-7
     * cardStatus : 45A
     */

    public String cardId;
    public String cardName;
    public String cardCost;
    public String cardInvalidDays;
    public String refundFlag;
    public String startDate;
    public String endDate;
    public String cardStatus;
}
