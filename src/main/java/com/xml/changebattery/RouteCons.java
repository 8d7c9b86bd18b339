/*
 * Route path strings, one per screen, each shaped as "/group/ActivityName" with an activity class
 * name as the last segment.
 */
package com.xml.changebattery;

/**
 * Describe:路由管理类
 */
public class RouteCons {
    /**
     * MAIN sits under the "/app" group and SCANQRCODE under "/main"; every other route here shares
     * "/activity".
     */
    public static final String MAIN = "/app/MainActivity";//首页

    public static final String SCANQRCODE = "/main/ScanQRCodeActivity";//扫码页面

    public static final String MONTHCARD = "/activity/MonthCardActivity";//月卡页面

    public static final String POWERSTATION = "/activity/PowerStationActivity";//power站点页面

    /**
     * PaymentDesk and CertificationActivity keep mixed-case constant names, unlike the upper-case
     * rest.
     */
    public static final String PaymentDesk = "/activity/PaymentDeskActivity";//支付收银台页面

    public static final String PAYDEPOSIT = "/activity/PayDepositActivity";//购买押金台页面

    public static final String CHOICECITY = "/activity/ChoiceCityActivity";//选择城市

    public static final String CertificationActivity = "/activity/CertificationActivity";//认证页面

    public static final String REFUNDACCOUNT = "/activity/RefundAccountActivity";//设置退款账户页面

    public static final String MYMONTHCARD = "/activity/MyMonthCardActivity";//我的月卡页面

    public static final String PENDINGBILL = "/activity/PendingBillActivity";//待支付订单页面
}
