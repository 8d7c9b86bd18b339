package com.xml.changebattery.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App flags (xmlhasLogin, xmlacceptAgreement, ...) kept apart from SpUtil's file, so a logout's
 * clear does not bring back the first-run agreement.
 */
public class PreferencesUtil {
    private static final String FILE_NAME = "battery_settings";

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanPreferences(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setPreferences(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
