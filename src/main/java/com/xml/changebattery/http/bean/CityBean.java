/*
 * A list of cities, each an id, a name and a selection flag.
 */
package com.xml.changebattery.http.bean;

import java.util.List;

public class CityBean {


    public List<DataBean> data;

    public static class DataBean {
        /**
         * cityId : 610500
         * cityName : 渭南
         */

        public String cityId;
        public String cityName;
        /**
         * Starts false on every new entry.
         */
        public boolean select = false;
    }
}
