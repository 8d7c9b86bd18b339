/*
 * Stand-in for ARouter's Postcard (com.alibaba:arouter-api). Why: the served arouter-api finds
 * its route tables only by scanning the APK's dex files (or through its Gradle plugin), which this
 * host lacks, so every navigation would fail. Written from the app's calls:
 * build(path).withString(..).withInt(..).navigation() and .navigation(activity, requestCode).
 */
package com.alibaba.android.arouter.facade;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.android.arouter.launcher.ARouter;

/** One pending navigation: the route path and the extras the target activity will receive. */
public final class Postcard {
    private final String path;
    private final Bundle extras = new Bundle();

    public Postcard(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Bundle getExtras() {
        return extras;
    }

    public Postcard withString(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    public Postcard withInt(String key, int value) {
        extras.putInt(key, value);
        return this;
    }

    /**
     * Starts the route's activity from the application context (in a new task). Answers null, as
     * an activity route has no object to hand back.
     */
    public Object navigation() {
        ARouter.getInstance().navigate(this, null, -1);
        return null;
    }

    /** Starts the route's activity from {@code activity} for a result with {@code requestCode}. */
    public void navigation(Activity activity, int requestCode) {
        ARouter.getInstance().navigate(this, activity, requestCode);
    }

    @Override
    public String toString() {
        return "Postcard{path=" + path + ", extras=" + extras + "}";
    }
}
