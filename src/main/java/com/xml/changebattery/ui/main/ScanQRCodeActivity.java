/*
 * Hosts a ZXing camera scanner in a fragment and routes each decoded text by how the screen was
 * opened. With the intent's type set to 2 it hands the text back to the caller under result code
 * -111. Otherwise it opens the battery info screen when isScanCabinet is true, or the deposit
 * screen when it is false, passing the text as "result". Each decode path finishes this screen,
 * and a declined camera permission closes it too. Two private request helpers pair a network call
 * with follow-up navigation, a dialog or a toast.
 */
package com.xml.changebattery.ui.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.xml.changebattery.R;
import com.xml.changebattery.common.Constants;
import com.xml.changebattery.http.BatteryApi;
import com.xml.changebattery.http.HttpResult;
import com.xml.changebattery.http.HttpUtils;
import com.xml.changebattery.ui.borrow.BatteryInfoActivity;
import com.xml.changebattery.ui.borrow.ChangeBatteryActivity;
import com.xml.changebattery.ui.main.activity.PayDepositActivity;
import com.xml.changebattery.ui.pop.TipsDialog;
import com.xml.changebattery.util.PermissionUtils;
import com.xml.changebattery.util.ToastUtil;
import com.xml.changebattery.util.XStatusBarHelper;
import com.xml.changebattery.wrapper.BaseActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ScanQRCodeActivity extends BaseActivity{

    private ImageView iv_back;
    private PermissionUtils permissionUtils;
    /**
     * Launch mode read from the "type" extra, default 0; only the value 2 changes behaviour,
     * making the scan a pick-and-return.
     */
    private int type;
    /**
     * Starts true and is overwritten in onCreate from the extra of the same name with the same
     * default, so a missing extra still means the cabinet path.
     */
    private boolean isScanCabinet = true;
    /**
     * Stays null until the first tips dialog is built; once it is set, later responses cannot
     * stack a second dialog.
     */
    private TipsDialog tipsDialog;
    /**
     * Points at the latest created instance so other screens can reach the open scanner; cleared
     * when that instance is destroyed.
     */
    public static ScanQRCodeActivity activity;

    /**
     * Result code sent back for type 2; callers must compare against -111, not RESULT_OK.
     */
    private int ACTIVITY_RESULT_SUC = -111;

    /**
     * 使用 CaptureFragment 扫码，fl_my_container 为布局中的容器
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code);
        activity = this;
        type = getIntent().getIntExtra("type", 0);
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f);
        iv_back = findViewById(R.id.iv_back);
        isScanCabinet = getIntent().getBooleanExtra("isScanCabinet", true);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        permissionUtils = new PermissionUtils();
        // With permission already granted the callback does nothing and scanning proceeds; either
        // kind of refusal closes the screen.
        permissionUtils.checkPermission(this, permissionUtils.getPERMISSION_CAMERA(), new PermissionUtils.PermissionCheckCallBack() {

            @Override
            public void onHasPermission() {

            }

            @Override
            public void onUserHasAlreadyTurnedDown(String... permission) {
                finish();
            }

            @Override
            public void onUserHasAlreadyTurnedDownAndDontAsk(String... permission) {
                finish();
            }

        });
        /**
         *ZXing库提供的方法
         */
        CaptureFragment captureFragment =  new CaptureFragment();
        // Puts the my_camera layout into the fragment's arguments, ahead of the commit below that
        // attaches the fragment.
        CodeUtils.setFragmentArgs(captureFragment, R.layout.my_camera);
        /**
         *替换我们的扫描控件*/
        captureFragment.setAnalyzeCallback(analyzeCallback);
        // The analyzeCallback passed just before is an instance field built at construction, so it
        // is non-null by this point; the fragment then fills fl_my_container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container,captureFragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compares before clearing, so if a newer scanner has already replaced the static
        // reference, destroying an older one leaves it alone.
        if (activity == this) {
            activity = null;
        }
    }

    /**
     * 二维码解析回调函数
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            // Type 2 is checked first and returns early, so isScanCabinet has no effect when the
            // scan is a pick-and-return.
            if (type == 2) {
                // 将扫码结果返回给调用方
                Intent intent = new Intent();
                intent.putExtra("result", result);
                setResult(ACTIVITY_RESULT_SUC, intent);
                finish();
                return;
            }
            if (isScanCabinet) {
                Intent intent = new Intent(ScanQRCodeActivity.this, BatteryInfoActivity.class);
                intent.putExtra("result", result);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(ScanQRCodeActivity.this, PayDepositActivity.class);
                intent.putExtra("result", result);
                startActivity(intent);
                finish();
            }
        }

        // A failed decode only logs and leaves the screen open.
        @Override
        public void onAnalyzeFailed() {
            /**
             *扫描失败回调提示*/
            Log.d("ScanCode", "onAnalyzeFailed: ");
        }
    };

    /**
     * Checks whether the user may borrow. Success opens the battery info screen with no extras and
     * leaves this screen open. A failure code whose data flag is "0" shows the server's message
     * once, in a dialog whose button closes this screen. Other codes and network errors do
     * nothing.
     */
    private void checkUserInfoForBorrowPower(String result) {
        HttpUtils.INSTANCE.handleObservable(BatteryApi.instance().checkUserInfoForBorrowPower())
                .subscribe(new Observer<HttpResult<JSONObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(HttpResult<JSONObject> jsonObjectHttpResult) {
                        if (jsonObjectHttpResult.getErrorCode() == Constants.HTTP_RESPONSE_SUC) {
                            startActivity(new Intent(ScanQRCodeActivity.this, BatteryInfoActivity.class));
                        } else if (jsonObjectHttpResult.getErrorCode() == Constants.HTTP_ONFAILURE) {
                            if ("0".equals(jsonObjectHttpResult.getData().getString("flag")) && tipsDialog == null) {
                                tipsDialog = new TipsDialog();
                                Bundle b = new Bundle();
                                b.putString("title", "温馨提示");
                                b.putString("content", jsonObjectHttpResult.getMessage());
                                b.putString("btnText", "知道了");
                                tipsDialog.setArguments(b);
                                tipsDialog.chooseCallBack(new TipsDialog.ChooseCallBack() {
                                    @Override
                                    public void choose() {
                                        finish();
                                    }
                                });
                                tipsDialog.show(getSupportFragmentManager(), "TipsDialog");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sends the scanned device id for a cabinet battery change, with a loading indicator from
     * subscription until a response or error. Any response finishes this screen: success first
     * opens the change screen, and anything else shows the server message or a retry hint. A
     * network error only hides the indicator.
     */
    private void submitCabinet(String devId) {
        HttpUtils.INSTANCE.handleObservable(BatteryApi.instance().cabinetChangePower(devId))
                .subscribe(new Observer<HttpResult<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(HttpResult<Object> objectHttpResult) {
                        dismissLoading();
                        if (objectHttpResult != null) {
                            // The null check comes first because the code is boxed; comparing a
                            // null value with the constant would unbox it and throw.
                            if (objectHttpResult.getErrorCode() != null && objectHttpResult.getErrorCode() == Constants.HTTP_RESPONSE_SUC) {
                                startActivity(new Intent(ScanQRCodeActivity.this, ChangeBatteryActivity.class));
                            } else {
                                ToastUtil.show(ScanQRCodeActivity.this, objectHttpResult.getMessage() == null ? "扫码错误，请重试" : objectHttpResult.getMessage());
                            }

                        } else {
                            ToastUtil.show(ScanQRCodeActivity.this, "扫码错误，请重试");
                        }
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                    }

                    @Override
                    public void onComplete() {
                        dismissLoading();
                    }
                });
    }
}
