package com.xml.changebattery.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account's stored strings (userId, sessionId, userPhone, areaID, Address ...), all in one
 * preferences file that clear() wipes on logout.
 */
public class SpUtil {
    private static final String FILE_NAME = "battery_user";

    private final SharedPreferences sp;

    public SpUtil(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for a key never saved, never null.
     */
    public String getString(String key) {
        return sp.getString(key, "");
    }

    /**
     * A null value removes the key.
     */
    public void saveData(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void clear() {
        sp.edit().clear().apply();
    }
}
