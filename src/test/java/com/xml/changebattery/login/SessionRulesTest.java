package com.xml.changebattery.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;
import com.xml.changebattery.Riders;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.common.Common;
import com.xml.changebattery.http.BatteryApi;
import com.xml.changebattery.http.HttpFailedData;
import com.xml.changebattery.http.HttpResult;
import com.xml.changebattery.http.HttpUtils;
import com.xml.changebattery.http.NetResultObserver;
import com.xml.changebattery.http.SessionInterceptor;
import com.xml.changebattery.ui.login.LoginActivity;
import com.xml.changebattery.ui.main.activity.PendingBillActivity;
import com.xml.changebattery.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The rules under sign-in and session expiry: NetResultObserver's branches and SessionInterceptor's re-login paths. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    /** Collects what a NetResultObserver hands on: "ok:<data>" or "fail:<code>:<message>". */
    private static NetResultObserver<Object> recorder(List<String> out, boolean toast) {
        return new NetResultObserver<Object>(RuntimeEnvironment.getApplication(), toast) {
            @Override
            public void onSuccess(Object data, int errorCode, String msg) {
                out.add("ok:" + data);
            }

            @Override
            public void onFailure(HttpFailedData failed) {
                out.add("fail:" + failed.errorCode + ":" + failed.message);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static HttpResult<Object> result(int code, String message) {
        return new Gson().fromJson("{\"errorCode\":" + code + ",\"message\":\"" + message + "\"}", HttpResult.class);
    }

    @Test
    public void netResultObserverBranches() throws Exception {
        Riders.login("13800010006");
        List<String> out = new ArrayList<>();

        // a real failure reply: the server's message is toasted and its code handed on
        HttpUtils.INSTANCE.handleObservable(BatteryApi.instance().transCoupon("none", "13800010006"))
                .subscribe((NetResultObserver) recorder(out, true));
        TestBackend.idleUntil(() -> out.size() == 1);
        assertEquals("fail:0:优惠券不存在", out.get(0));
        assertEquals("优惠券不存在", ShadowToast.getTextOfLatestToast());

        // a real success hands on the reply's data; one without data hands on null
        HttpUtils.INSTANCE.handleObservable(BatteryApi.instance().unreadMessageFlag())
                .subscribe((NetResultObserver) recorder(out, true));
        TestBackend.idleUntil(() -> out.size() == 2);
        assertTrue(out.get(1), out.get(1).startsWith("ok:") && out.get(1).contains("unreadMessageFlag"));
        Observable.just(result(100, "ok")).subscribe(recorder(out, true));
        assertEquals("ok:null", out.get(2));
        // code 2, and any code with toasts off, fail silently
        ShadowToast.reset();
        Observable.just(result(2, "silent")).subscribe(recorder(out, true));
        Observable.just(result(0, "quiet")).subscribe(recorder(out, false));
        assertEquals("fail:2:silent", out.get(3));
        assertEquals("fail:0:quiet", out.get(4));
        assertEquals(0, ShadowToast.shownToastCount());
        // a transport error never toasts and keeps errorCode 0
        Observable.<HttpResult<Object>>error(new UnknownHostException()).subscribe(recorder(out, true));
        Observable.<HttpResult<Object>>error(new IllegalStateException()).subscribe(recorder(out, true));
        assertEquals("fail:0:连接服务器失败请重试", out.get(5));
        assertEquals("fail:0:请求失败，请重试", out.get(6));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** A call sent with an old cookie while Common already holds a newer session is replayed with it, without a re-login. */
    @Test
    public void staleCookieIsReplayedWithCurrentSession() throws Exception {
        Riders.login("13800010005");
        // with no stored phone a re-login would fail, so only the replay can answer 100
        new SpUtil(RuntimeEnvironment.getApplication()).saveData("userPhone", "");
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new SessionInterceptor()).build();
        Request request = new Request.Builder()
                .url(BatteryApi.SHOP_SELLER_SERVER + "userMessageController/unreadMessageFlag.do")
                .header("Cookie", "JSESSIONID=ENDED").get().build();
        try (Response response = client.newCall(request).execute()) {
            HttpResult<?> body = new Gson().fromJson(response.body().string(), HttpResult.class);
            assertEquals(100, (int) body.getErrorCode());
        }
    }

    /** A reply whose body is not JSON (an error page) passes through the interceptor as it is. */
    @Test
    public void nonJsonReplyPassesThrough() throws Exception {
        TestBackend.backend.nextReply("userMessageController/unreadMessageFlag.do", 500, "<html>Server Error</html>");
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new SessionInterceptor()).build();
        Request request = new Request.Builder()
                .url(BatteryApi.SHOP_SELLER_SERVER + "userMessageController/unreadMessageFlag.do").get().build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals(500, response.code());
            assertEquals("<html>Server Error</html>", response.body().string());
        }
    }

    /** Session expiry without a stored phone: the expired reply comes back as is and the login screen opens. */
    @Test
    public void noStoredPhoneOpensLoginScreen() throws Exception {
        Riders.login("13800010004");
        new SpUtil(RuntimeEnvironment.getApplication()).saveData("userPhone", "");
        TestBackend.backend.expireSessions();

        PendingBillActivity bills = Robolectric.buildActivity(PendingBillActivity.class).setup().get();
        TestBackend.idleUntil(() -> "重新登录失败".equals(ShadowToast.getTextOfLatestToast()));
        Intent intent = shadowOf(bills).getNextStartedActivity();
        while (intent.getComponent() == null) intent = shadowOf(bills).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // without it CLEAR_TASK does nothing
        assertEquals("重新登录失败", ShadowToast.getTextOfLatestToast());
    }
}
