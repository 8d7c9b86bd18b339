package com.xml.changebattery;

import android.app.Application;

import com.alibaba.android.arouter.launcher.ARouter;
import com.xml.changebattery.common.Common;

/**
 * The Application named in the manifest: restores the stored login state into Common and sets up
 * ARouter before any activity starts.
 */
public class BatteryApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Common.init(this);
        ARouter.init(this);
    }
}
