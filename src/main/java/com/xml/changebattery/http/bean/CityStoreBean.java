/*
 * Groups stores into two lists whose field names are the group keys themselves; both entry types
 * hold the same two strings, a store id and a store name.
 */
package com.xml.changebattery.http.bean;

import java.util.List;

public class CityStoreBean {


    public List<中国铁塔Bean> 中国铁塔;

    public List<小毛驴公司Bean> 小毛驴公司;

    public static class 中国铁塔Bean {
        /**
         * storeId : 0329155154000003
         * storeName : 珍珠苑分站03
         */


        public String storeId;
        public String storeName;
    }

    public static class 小毛驴公司Bean {
        /**
         * storeId : 0329155148000005
         * storeName : 军博分站05
         */


        public String storeId;
        public String storeName;
    }
}
