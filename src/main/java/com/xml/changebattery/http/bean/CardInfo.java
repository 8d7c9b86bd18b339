/*
 * Holds a coupon amount and a list of cards, each card a set of string fields. couponCost starts
 * as an empty string rather than null, while cardList has no default and stays null until
 * assigned.
 */
package com.xml.changebattery.http.bean;

import java.util.List;

public class CardInfo {

    /**
     * cardList : [{"cardId":"0329155129000003","cardName":"武山路分站03","cardCost":"2018-03-30 21:33:13","cardInvalidDays":"45A","refundFlag":"45A","displayMessage":"45A"}]
     * couponCost : 50
     */

    public String couponCost = "";
    public List<CardListBean> cardList;

    public static class CardListBean {
        /**
         * cardId : 0329155129000003
         * cardName : 武山路分站03
         * cardCost : 2018-03-30 21:33:13
         * cardInvalidDays : 45A
         * refundFlag : 45A
         * displayMessage : 45A
         */

        public String cardId;
        public String cardName;
        public String cardCost;
        public String cardInvalidDays;
        public String refundFlag;
        public String displayMessage;
    }
}
