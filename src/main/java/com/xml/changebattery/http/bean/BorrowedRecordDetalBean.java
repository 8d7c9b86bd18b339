package com.xml.changebattery.http.bean;

/**
 * Times are kept as the server's formatted text, e.g. 2018-03-30 21:33:13.
 */
public class BorrowedRecordDetalBean {

    /**
     * orderId : 0329155129000003
     * borrowStoreName : 武山路分站03
     * borrowTime : 2018-03-30 21:33:13
     * returnTime : 2018-03-30 21:33:13
     * powerSpec : 45A
     * returnStoreName : 武山路分站03
     */

    public String orderId;
    public String borrowStoreName;
    public String borrowTime;
    public String returnTime;
    public String powerSpec;
    public String returnStoreName;
}
