package com.xml.changebattery.common;

import android.webkit.JavascriptInterface;

/**
 * Describe:Javascript调用App的接口类
 */
public interface JSInterface {

    /**
     * @param type 接口方法类型
     */
    @JavascriptInterface
    void appMethod(String type);
}
