package com.xml.changebattery.http.bean;

/**
 * Ids such as idCardNumber and cityId are strings, so leading zeros and long digit runs survive
 * unchanged.
 */
public class CertificationBean {

    /**
     * userId : 12345
     * realNameId : d13b19b6121c4a79b7703b22deecddb7
     * realName : 张三
     * cityName : 东港城市
     * address : 东港城市
     * checkTime : 2018-03-30 21:33:13
     * checkFlag : 0
     * checkPerson :
     * photo1 :
     * photo2 :
     * inCompany : 1
     * addressDetail :
     * cityId : 510100
     * idCardNumber : 12345678910121412
     */

    public String userId;
    public String realNameId;
    public String realName;
    public String cityName;
    public String address;
    public String checkTime;
    public String checkFlag;
    public String checkPerson;
    public String photo1;
    public String photo2;
    public String inCompany;
    public String addressDetail;
    public String cityId;
    public String idCardNumber;
}
