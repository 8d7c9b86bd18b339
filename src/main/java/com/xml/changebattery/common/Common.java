/*
 * Holds session values in static fields shared across the process. init copies them from SpUtil
 * storage by key, and clear empties that storage and blanks the fields. BatteryApi reads sessionId
 * on every request, so a change here applies to the next call.
 */
package com.xml.changebattery.common;

import android.content.Context;

import com.xml.changebattery.util.SpUtil;

public class Common {
    public static double LON;
    public static double LAT;
    public static String userId;
    public static String areaId;
    public static String realNameId;
    public static String sessionId;
    public static String checkFlag;

    public static void init(Context context){
        SpUtil spUtil = new SpUtil(context);
        userId = spUtil.getString("userId");
        // The key is "areaID" with capital ID, unlike the field name.
        areaId = spUtil.getString("areaID");
        realNameId = spUtil.getString("realNameId");
        sessionId = spUtil.getString("sessionId");
        checkFlag = spUtil.getString("checkFlag");
    }

    public static void clear(Context context){
        SpUtil spUtil = new SpUtil(context);
        spUtil.clear();
        areaId = "";
        userId = "";
        sessionId = "";
        realNameId = "";
    }
}
