package com.xml.changebattery.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; call on the main thread.
 */
public class ToastUtil {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
