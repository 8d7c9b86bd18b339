package com.xml.changebattery.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities in creation order; BaseActivity adds itself in onCreate and removes itself
 * in onDestroy. Read from network threads too, hence synchronized.
 */
public class ActivityUtil {
    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The most recently created activity that is not finishing, or null when there is none.
     */
    public static synchronized Activity getLastActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }
}
