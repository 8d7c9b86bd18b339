/*
 * Stand-in for Alipay's PayTask (com.alipay.sdk alipaySdk). Why: billing. The served SDK hands
 * the order to the Alipay app or its H5 cashier page and waits for the user there, which cannot
 * run on this host. Written from PaymentDeskActivity's calls: new PayTask(activity) and
 * payV2(orderInfo, true) on a worker thread, whose map is read through PayResult
 * (resultStatus, result, memo).
 *
 * Nothing here takes money, so this stand-in never answers paid: an order string is checked and
 * then answered as cancelled by the user (resultStatus 6001); an empty one fails (4000).
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String TAG = "PayTask";
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pays the order {@code orderInfo} (the signed order string from the server). Answers the
     * keys resultStatus, result and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> answer = new HashMap<>();
        if (TextUtils.isEmpty(orderInfo) || TextUtils.isEmpty(orderInfo.trim())) {
            answer.put("resultStatus", "4000");
            answer.put("memo", "订单信息为空，支付失败");
            answer.put("result", "");
        } else {
            answer.put("resultStatus", "6001");
            answer.put("memo", "用户取消支付");
            answer.put("result", "");
        }
        Log.i(TAG, "payV2 from " + (activity == null ? "?" : activity.getClass().getSimpleName())
                + " (" + (orderInfo == null ? 0 : orderInfo.length()) + " chars) -> " + answer);
        return answer;
    }
}
