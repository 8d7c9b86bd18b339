/*
 * Holds a list of messages, each with its text, id, send time and alreadyKnown marker, all kept as
 * strings.
 */
package com.xml.changebattery.http.bean;

import java.util.List;

public class MessgeBean {


    public List<MessageListBean> messageList;

    public static class MessageListBean {
        /**
         * messageText : 预累缴押金应收押金：0.00已缴押金：50已缴为月卡押金：0
         * messageId : a0b98ede4d40416ea300d7c18ada8dd4
         * alreadyKnown : 0
         * sendTime : 2018-02-11 10:14:50
         */

        public String messageText;
        public String messageId;
        public String alreadyKnown;
        public String sendTime;
    }
}
