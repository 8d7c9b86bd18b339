/*
 * Holds a list of stores, each with an id, a name and an isSelect flag that starts false.
 */
package com.xml.changebattery.http.bean;

import java.util.List;

public class CityListBean {

    public List<ListBean> listBean;

    public static class ListBean {
        /**
         * storeId : 0329155140000003
         * storeName : 武山路分站03
         */


        public String storeId;
        public String storeName;
        public boolean isSelect = false;
    }
}
