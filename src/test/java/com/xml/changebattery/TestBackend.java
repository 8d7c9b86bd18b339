package com.xml.changebattery;

import com.xml.changebattery.http.BatteryApi;
import com.xml.changebattery.util.OSSUtil;

import backend.BatteryBackend;

/** Starts the backend stand-in once and points the app's settings at it. */
public class TestBackend {
    public static BatteryBackend backend;

    public static String start() {
        if (backend == null) {
            backend = BatteryBackend.start();
            BatteryApi.SHOP_SELLER_SERVER = backend.apiUrl();
            OSSUtil.ENDPOINT = backend.url();
        }
        return backend.url();
    }
}
