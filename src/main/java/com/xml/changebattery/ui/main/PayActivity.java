/*
 * Bare activity that declares a WeChat open SDK API field and, on creation, only runs the default
 * onCreate.
 */
package com.xml.changebattery.ui.main;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class PayActivity extends Activity {
    private IWXAPI api;//微信支付api
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
