/*
 * Small stateless helpers for screens and services: checking whether a service is running,
 * converting sp and dp to pixels with the display metrics, null-safe emptiness checks, and
 * dashless random ids.
 */
package com.xml.changebattery.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;

import java.util.List;
import java.util.UUID;

public class Util {

    /**
     * True when a service of this class name is running in the system.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the system service, or with no list from it, the answer is false rather than an
        // exception.
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service, not just the first few.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // Matches the full class name exactly; entries without a component are skipped.
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static float spToPx(float sp, Context context) {
        // Scales by the display's scaled density, which follows the user's font size; for example,
        // 14sp at a scale of 2.0 gives 28px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static float dipToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * A null list counts as empty.
     */
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * A random id of 32 hex digits, without dashes.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }
}
