/*
 * WebView screen that takes values from the launch bundle and substitutes the *empId* and *status*
 * placeholders in the inherited url; JavaScript calls from the page are ignored.
 */
package com.xml.changebattery.ui.main.activity;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.xml.changebattery.wrapper.BaseWebViewActivity;

public class GeneralWebViewActivity extends BaseWebViewActivity {
    private String empId = "";
    private String status = "";
    private String id = "";

    @Override
    public void onJsMethod(String methodName, JSONObject body, String responseCallbackId) {

    }

    @Override
    public void handleUrl(Bundle bundle){
        if(bundle == null){
            return;
        }
        empId = bundle.getString("empId", "");
        status = bundle.getString("status", "");
        id = bundle.getString("id", "");
        // replaceAll treats its first argument as a regex, hence the escaped asterisks; every
        // occurrence is replaced, e.g. "p?e=*empId*" with empId "7" gives "p?e=7".
        if(url.contains("*empId*")){
            url = url.replaceAll("\\*empId\\*", empId);
        }
        if(url.contains("*status*")){
            url = url.replaceAll("\\*status\\*", status);
        }
    }
}
