package com.xml.changebattery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.xml.changebattery.common.Common;
import com.xml.changebattery.http.BatteryApi;
import com.xml.changebattery.http.HttpResult;
import com.xml.changebattery.http.bean.LoginBean;
import com.xml.changebattery.util.OSSUtil;
import com.xml.changebattery.util.PreferencesUtil;
import com.xml.changebattery.util.SpUtil;

import java.util.function.BooleanSupplier;

import backend.BatteryBackend;

/** Starts the backend stand-in once, points the app's settings at it, and helps tests wait. */
public class TestBackend {
    public static BatteryBackend backend;

    public static String start() {
        if (backend == null) {
            backend = BatteryBackend.start();
            BatteryApi.SHOP_SELLER_SERVER = backend.apiUrl();
            OSSUtil.ENDPOINT = backend.url();
            OSSUtil.HOST = backend.url() + OSSUtil.BUCKET_NAME + "/";   // path-style, as puts to an IP endpoint
        }
        return backend.url();
    }

    /** Signs a phone in through the real endpoints and keeps the session as the login screen does. */
    public static LoginBean loginAs(Context context, String phone) throws Exception {
        start();
        BatteryApi.instance().sendSmsCode(phone, 0).blockingFirst();
        HttpResult<LoginBean> result = BatteryApi.instance()
                .userLoginRetrofit(phone, backend.lastSmsCode(phone), "0571", "1102").execute().body();
        LoginBean bean = result.getData();
        SpUtil sp = new SpUtil(context);
        sp.saveData("userPhone", phone);
        sp.saveData("sessionId", bean.getSessionId());
        sp.saveData("userId", bean.getUserId());
        sp.saveData("checkFlag", bean.getCheckFlag());
        sp.saveData("areaID", "0571");
        PreferencesUtil.setPreferences(context, "xmlhasLogin", true);
        Common.init(context);
        return bean;
    }

    /** Runs the main looper (where the app's replies land) until the condition holds, at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }
}
