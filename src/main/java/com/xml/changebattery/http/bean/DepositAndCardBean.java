/*
 * Holds, in its nested DataBean, a coupon amount, a list of cards and a list of power specs with
 * their deposit costs; the outer class itself has no fields.
 */
package com.xml.changebattery.http.bean;

import java.util.List;

public class DepositAndCardBean {


    public static class DataBean {
        /**
         * couponCost : 50
         * cardBean : [{"cardId":"1","cardName":"月卡","cardCost":"2","cardInvalidDays":"30","refundFlag":"0","tipMessage":"超过30天禁止退款"}]
         * powerTypeList : [{"powerSpecName":"60A","powerDepositCost":"2"}]
         */

        public String couponCost;
        public List<CardBean> cardBean;
        public List<PowerTypeListBean> powerTypeList;

        public static class CardBean {
            /**
             * cardId : 1
             * cardName : 月卡
             * cardCost : 2
             * cardInvalidDays : 30
             * refundFlag : 0
             * tipMessage : 超过30天禁止退款
             */

            public String cardId;
            public String cardName;
            public String cardCost;
            public String cardInvalidDays;
            public String refundFlag;
            public String tipMessage;
            /**
             * Selection flag, false for each new card.
             */
            public boolean isSelected = false;
        }

        public static class PowerTypeListBean {
            /**
             * powerSpecName : 60A
             * powerDepositCost : 2
             */

            public String powerSpecName;
            public String powerDepositCost;
            /**
             * Defaults to an empty string, not null, and does not appear in the sample.
             */
            public String powerTypeId = "";
            /**
             * Primitive boolean, so false until set.
             */
            public boolean isSelect;
        }
    }
}
