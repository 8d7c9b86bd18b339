/*
 * Payment screen for a bill, a monthly card or a deposit, chosen by the payType extra "0", "1" or
 * "2". The user picks Alipay (payWay "2104") or WeChat ("2103"), and submit calls the matching
 * server API. The returned data either feeds the Alipay SDK on a worker thread, with its outcome
 * posted back to mHandler, or becomes a WeChat PayReq, whose outcome other code posts through the
 * static wxHandler. Both paths end by setting result code -111 with extra "code" "100" on success
 * or "0" on failure, then finishing. Alipay's pending status leaves the screen open.
 */
package com.xml.changebattery.ui.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xml.changebattery.R;
import com.xml.changebattery.common.Constants;
import com.xml.changebattery.http.BatteryApi;
import com.xml.changebattery.http.HttpResult;
import com.xml.changebattery.http.HttpUtils;
import com.xml.changebattery.ui.main.AilPay.PayResult;
import com.xml.changebattery.util.ToastUtil;
import com.xml.changebattery.util.Util;
import com.xml.changebattery.util.XStatusBarHelper;
import com.xml.changebattery.wrapper.BaseActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Map;

public class PaymentDeskActivity extends BaseActivity implements View.OnClickListener {
    /**
     * msg.what that marks an Alipay result on mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Used as the result code for success and failure alike; callers tell them apart by the "code"
     * extra.
     */
    public static final int ACTIVITY_RESULT_SUC = -111;
    private RelativeLayout rl_recharge_zfb;
    private RelativeLayout rl_recharge_wx;
    private TextView money_text;
    private TextView pay_body;
    private String totalFee;
    private String transName;
    private String transNameDetail;
    /**
     * Empty until a payment row is tapped; submit refuses while it is empty, and onNext branches
     * on it.
     */
    private String payWay = "";
    private String Notify_url;
    private String order_id;
    private String pid;


    /**
     * Static so code outside this activity can post WeChat pay results with the msg.what values
     * documented on handler. It points at the most recently created instance until that one is
     * destroyed.
     */
    public static Handler wxHandler ;
    /**
     * 微信支付 Api
     */
    protected IWXAPI wxApi;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_desk);
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f);

        // handler is built at construction, so the static reference is non-null from here until
        // onDestroy clears it.
        wxHandler = handler;

        initView();

        Intent intent =getIntent();
        // Only "0", "1" and "2" set the amount and title. Each branch reads just the ids its API
        // call in submitData needs, e.g. "1" reads cardId alone for buyCard.
        payType = intent.getStringExtra("payType");
        if ("2".equals(payType)){
            batteryId = intent.getStringExtra("batteryId");
            cardId = intent.getStringExtra("cardId");
            stationId = intent.getStringExtra("stationId");
            money_text.setText(intent.getStringExtra("cardCost"));
            pay_body.setText("支付押金");
        }
        if ("1".equals(payType)){
            cardId = intent.getStringExtra("cardId");
            money_text.setText(intent.getStringExtra("cardCost"));
            pay_body.setText("支付月卡");
        }
        if ("0".equals(payType)){
            billId = intent.getStringExtra("billId");
            money_text.setText(intent.getStringExtra("cardCost"));
            pay_body.setText("支付账单");
        }
    }

    private void initView() {
        findViewById(R.id.btn_recharge).setOnClickListener(this);
        rl_recharge_wx = findViewById(R.id.rl_recharge_wx);
        rl_recharge_zfb = findViewById(R.id.rl_recharge_zfb);
        rl_recharge_wx.setOnClickListener(this);
        rl_recharge_zfb.setOnClickListener(this);
        money_text = findViewById(R.id.money_text);
        pay_body = findViewById(R.id.pay_body);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so results posted from the pay thread are handled where views and finish() may be
     * used.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.show(PaymentDeskActivity.this, "支付成功");
                        Intent intent = new Intent();
                        intent.putExtra("code", "100");
                        setResult(ACTIVITY_RESULT_SUC, intent);
                        finish();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // Status "8000" only shows a pending notice and keeps the screen open with
                        // no result set; any other non-success status shows the SDK's memo and
                        // returns code "0".
                        Toast.makeText(PaymentDeskActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PaymentDeskActivity.this, payResult.getMemo(), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("code", "0");
                        setResult(ACTIVITY_RESULT_SUC, intent);
                        finish();
                    }
                    break;
                }
                // what 2 shows msg.obj in a toast; it sets no result and leaves the screen open.
                case 2: {
                    Toast.makeText(
                            PaymentDeskActivity.this, "检查结果为：" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };



    @Override
    public void onClick(View v) {
        // Tapping a row clears both rows, selects the tapped one, records its payWay and
        // highlights the submit button. For example, tapping WeChat after Alipay leaves only
        // WeChat selected, with payWay "2103".
        switch (v.getId()) {
            case R.id.rl_recharge_zfb:
                unCheckAll();
                rl_recharge_zfb.setSelected(true);
                payWay = "2104";
                findViewById(R.id.btn_recharge).setSelected(true);
                break;
            case R.id.rl_recharge_wx:
                unCheckAll();
                rl_recharge_wx.setSelected(true);
                payWay = "2103";
                findViewById(R.id.btn_recharge).setSelected(true);
                break;
            case R.id.btn_recharge:
                if("".equals(payWay)){
                    ToastUtil.show(this, "请选择支付方式");
                    return;
                }
                submitData();
                break;
        }
    }

    /**
     * msg.what=0 支付成功
     * msg.what=800 支付信息有误
     * msg.what=-1 支付失败
     * msg.what=-2 取消支付
     */
    String payType;
    /**
     * Package-private because the injector class in this package writes them directly; onCreate
     * then reads the same extras again, only for the keys its payType branch uses.
     */
    String batteryId;
    String cardId;
    String stationId;
    String billId;
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                Intent intent = new Intent();
                // what 0 returns code "100"; 800, -1 and -2 each show a toast and return code "0";
                // any other value is ignored and the screen stays.
                switch (msg.what) {
                    case 0:
                        ToastUtil.show(PaymentDeskActivity.this, "支付成功");
                        intent.putExtra("code", "100");
                        setResult(ACTIVITY_RESULT_SUC, intent);
                        finish();
                        break;
                    case 800:
                        ToastUtil.show(PaymentDeskActivity.this, "支付信息错误");
                        intent.putExtra("code", "0");
                        setResult(ACTIVITY_RESULT_SUC, intent);
                        finish();
                        break;
                    case -1:
                        ToastUtil.show(PaymentDeskActivity.this, "支付失败");
                        intent.putExtra("code", "0");
                        setResult(ACTIVITY_RESULT_SUC, intent);
                        finish();
                        break;
                    case -2:
                        ToastUtil.show(PaymentDeskActivity.this, "支付取消");
                        intent.putExtra("code", "0");
                        setResult(ACTIVITY_RESULT_SUC, intent);
                        finish();
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false lets Handler.handleMessage run after this callback; it isn't
            // overridden here, so nothing more happens.
            return false;
        }
    });

    /**
     * Sends the order request for the current payType and payWay. All three calls share one
     * observer, and a non-null payType other than "0", "1" or "2" sends nothing.
     */
    private void submitData() {
        Observer observer = new Observer<HttpResult<JSONObject>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(HttpResult<JSONObject> httpResult) {
                // Needs code 100 and data that is there and not empty. For Alipay the order string is in "body"; for
                // WeChat the data carries the PayReq fields.
                if (httpResult.getErrorCode() == Constants.HTTP_RESPONSE_SUC && httpResult.getData() != null && !TextUtils.isEmpty(httpResult.getData().toString())) {
                    final JSONObject data = httpResult.getData();
                    if ("2104".equals(payWay)) {
                        // payV2 waits for the Alipay flow to finish, so it runs on a new thread;
                        // its result map reaches the main thread through mHandler, tagged
                        // SDK_PAY_FLAG.
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PaymentDeskActivity.this);
                                Map<String, String> result = alipay.payV2(data.getString("body"), true);
                                Log.i("msp", result.toString());
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else if ("2103".equals(payWay)) {
                        // Created and registered once per activity from the first response with
                        // an appid, then reused.
                        if (wxApi == null && !Util.isEmpty(data.getString("appid"))) {
                            wxApi = WXAPIFactory.createWXAPI(PaymentDeskActivity.this, data.getString("appid"));
                            wxApi.registerApp(data.getString("appid"));
                        }
                        // Without this return, an empty appid on the first response would reach
                        // isWXAppInstalled with wxApi still null.
                        if (Util.isEmpty(data.getString("appid"))){
                            Toast.makeText(PaymentDeskActivity.this, "支付失败，请重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (isWXAppInstalled()) {

                            PayReq req = new PayReq();

                            req.appId = data.getString("appid");

                            req.partnerId = data.getString("partnerid");

                            req.prepayId = data.getString("prepayid");

                            req.nonceStr = data.getString("noncestr");

                            req.timeStamp = data.getString("timestamp");

                            req.packageValue = data.getString("package");

                            req.sign = data.getString("sign");

                            // sendReq only hands the request to WeChat; the outcome does not come
                            // back through this observer but as a message on wxHandler.
                            wxApi.sendReq(req);
                        } else {
                            Toast.makeText(PaymentDeskActivity.this, "请安装微信客户端", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Any failure code or empty data shows the server's message and leaves the
                    // screen open.
                    ToastUtil.show(PaymentDeskActivity.this,  httpResult.getMessage() );
                }
            }

            @Override
            public void onError(Throwable e) {
                // Network errors only show a toast; the screen stays open and payWay is kept.
                ToastUtil.show(PaymentDeskActivity.this, "网络错误");
            }

            @Override
            public void onComplete() {

            }
        };
        // 月卡支付
        if (payType.equals("1")) {
            // onNext branches on the same payWay sent here, so the code chosen on screen picks
            // both the request and how its data is used.
            HttpUtils.INSTANCE.handleObservable(BatteryApi.instance().buyCard(cardId, payWay)).subscribe(observer);
        }
        // 押金支付
        else if (payType.equals("2")) {
            HttpUtils.INSTANCE.handleObservable(BatteryApi.instance().buyDeposit(batteryId, cardId, stationId, payWay)).subscribe(observer);
        }
        //账单支付
        else if (payType.equals("0")){
            HttpUtils.INSTANCE.handleObservable(BatteryApi.instance().getBillPayInfo(billId, payWay)).subscribe(observer);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points at this instance's handler, so a
        // newer payment screen keeps receiving WeChat results.
        if (wxHandler == handler) {
            wxHandler = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void unCheckAll() {
        // Called before selecting a row, so at most one payment row shows as selected.
        rl_recharge_zfb.setSelected(false);
        rl_recharge_wx.setSelected(false);
    }

    public boolean isWXAppInstalled() {
        // Throws if wxApi is still null; submitData only calls it after a response with an appid
        // has created it.
        return wxApi.isWXAppInstalled();
    }
}
