/*
 * Carries a single message string, as in the sample shown inside.
 */
package com.xml.changebattery.http.bean;

public class ChangeBatteryBean {

    /**
     * message : 换电信息：true，信息码：0000详细信息：请扫描电池二维码进行操作
     */

    public String message;
}
