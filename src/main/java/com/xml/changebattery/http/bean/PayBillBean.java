package com.xml.changebattery.http.bean;

/**
 * borrowPowerButton is "1" when borrowing is allowed and "0" otherwise, per the list above.
 */
public class PayBillBean {

    /**
     * id : 申请退款时生成的id
     * billType : 订单类型（租电1、转租2、充值月卡3、月卡退款费用4、月卡每日费用5、免押月卡逾期费用5、免押月卡结束退款费用7、电费退款8、滞回费用9）
     * billName : 订单类型（名称）
     * workerId : 工单Id
     * storeName : 门店名称
     * payCost : 支付费用
     * borrowTime : 10:20:13
     * borrowPowerButton : 是否可以借电(1.可以借电，0不可以借电)
     */

    public String id;
    public String billType;
    public String billName;
    public String workerId;
    public String storeName;
    public String payCost;
    public String borrowTime;
    public String borrowPowerButton;
}
