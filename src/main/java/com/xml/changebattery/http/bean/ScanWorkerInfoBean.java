package com.xml.changebattery.http.bean;

/**
 * 扫描工单二维码信息bean
 * Status 在进行操作时myStatus值
 *         （待借电/1101, 1）、待转租（1101, 2）、待还电（1101, 3）、待支付（1101, 4）、待退款（1101, 5）、
 *         待支付滞回费用（1101, 6）。
 *         */

public class ScanWorkerInfoBean {

    /**
     * Every field starts as an empty string, so equals works without a null check unless the JSON
     * sets null.
     */
    public String status="";//当前所处状态（1为已缴费，2为未缴费）
    public String userPowerFlag="";//区分是阿里用户还是我方用户（1为授信用户，2为非授信用户）
    public String opeFlag="";//是否符合滞回还电标准
    /**
     * flag : 1
     * orderId : 0510000007
     * powerSpec : 6
     * storeName : 0510000007
     * cost : 23
     * powerCode : 0510000007
     * endTime : 2018-7-29
     * borrowEndTime : 2018-7-29
     * returnStoreName : 0510000007
     * returnEndTime : 2018-7-29
     */

    public String flag = "";
    public String orderId = "";
    public String powerSpec = "";
    public String storeName = "";
    public String cost = "";
    public String powerCode = "";
    public String endTime = "";
    public String borrowEndTime = "";
    public String returnStoreName = "";
    public String returnEndTime = "";
    /**
     * orderId_old : 0510000018
     * powerSpec_old : 6
     * roamCost : 1
     * returnStoreName_old : 稻香村分站
     * returnEndTime_old : 2018-7-30
     */


    public String powerSpec_old = "";
    public String roamCost = "";
    public String orderId_old = "";
    public String returnEndTime_old = "";


    /**
     * These two are not in the sample above but default to empty like the rest.
     */
    public String borrowStoreName_old = "";
    public String borrowEndTime_old = "";
    public String returnStoreName_old = "";
}
