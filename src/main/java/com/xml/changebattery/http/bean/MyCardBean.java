/*
 * One card record holding its name, cost, cardInvaildDays, refund flag, start and end dates and
 * status, each as a String.
 */
package com.xml.changebattery.http.bean;

public class MyCardBean {

    /**
     * cardId : 0510000007
     * cardName : 月卡
     * cardCost : 26
     * cardInvaildDays : 30
     * refundFlag : 0
     * startDate : 2018-6-30
     * endDate : 2018-7-29
     * cardStatus : 1
     */

    public String cardId;

    public String cardName;

    public String cardCost;

    public String cardInvaildDays;

    public String refundFlag;

    public String startDate;

    public String endDate;

    public String cardStatus;
}
