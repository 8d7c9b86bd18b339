package com.xml.changebattery.http.bean;

/**
 * description: 订单列表bean
 */
public class OrderListBean {


    /**
     * Status values are string codes such as "1". statusName is the text sent alongside them.
     */
    public static class DataBean {

        /**
         * orderId : d09a6f66659a4187b0296734cd184326
         * powerSpec : 48V
         * storeName :
         * time : 2018-07-20 10:12:12
         * opeStatus : 1
         * orderStatus : 1
         * statusName : 待支付
         */

        public String orderId;
        public String powerSpec;
        public String storeName;
        public String time;
        public String opeStatus;
        public String orderStatus;
        public String statusName;


    }
}
