/*
 * Checks each response that has a body for a session-timeout error code and, when it finds one,
 * logs in again in the background and resends the request with the new session cookie. The body is
 * buffered and read from a copy, so callers still receive it intact. The shared instance serves as
 * the lock, so concurrent timeouts renew one at a time, and later ones reuse the session id the
 * first stored in Common.sessionId. When there is no saved phone, or when login fails, the login
 * screen opens on the UI thread and the original response is returned.
 */
package com.xml.changebattery.http;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.util.IOUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.xml.changebattery.common.Common;
import com.xml.changebattery.common.Constants;
import com.xml.changebattery.http.bean.LoginBean;
import com.xml.changebattery.ui.login.LoginActivity;
import com.xml.changebattery.util.ActivityUtil;
import com.xml.changebattery.util.SpUtil;
import com.xml.changebattery.util.ToastUtil;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import retrofit2.Call;

/**
 * 拦截器
 */
public class SessionInterceptor implements Interceptor {

    private static SessionInterceptor instance;
    private String TAG = getClass().getName();

    /**
     * Lazily creates the single instance whose monitor intercept locks on.
     */
    static SessionInterceptor instance() {
        if (instance == null) {
            instance = new SessionInterceptor();
        }
        return instance;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        ResponseBody body = response.body();
        if (body == null) {
            return response;
        }
        BufferedSource source = body.source();
        // Pulls the whole body into the source's buffer so the copy below holds all of it.
        source.request(Long.MAX_VALUE); // 请求全部数据
        Buffer buffer = source.buffer();
        Charset charset = IOUtils.UTF8;

        MediaType contentType = body.contentType();
        if (contentType != null) {
            // Takes the Content-Type charset, or UTF-8 when the header names none.
            charset = contentType.charset(IOUtils.UTF8);
        }
        String bodyString = null;
        if (charset != null) {
            // Reading a clone leaves the original buffer unconsumed, so the response body can
            // still be read downstream.
            bodyString = buffer.clone().readString(charset);
        }

        Gson gson = new Gson();
        HttpResult httpResult;
        try {
            httpResult = gson.fromJson(bodyString, HttpResult.class);
        } catch (JsonParseException e) {
            // A body that is not JSON, such as an error page, passes through unchanged.
            return response;
        }
        String logRequestUrl = request.url().encodedPath();
        Log.e("Api", "------------>request start>   request_url=" + logRequestUrl);
        // Gson returns null for an empty body; such results, and those without an error code, pass
        // through untouched.
        if (httpResult == null || httpResult.getErrorCode() == null) {
            return response;
        }
        // Suppose a thread waited here after sending JSESSIONID=a, while another thread has since
        // stored b: it simply resends with b instead of logging in again.
        synchronized (instance()) {
            if (httpResult.getErrorCode() != Constants.HTTP_SESSION_TIMEOUT) {// 登录状态正常，直接取得response
                return response;
            }
            //重新登录
            //请求中旧sessionid
            String oldCookie = request.header("Cookie");
            //判断是否是旧session
            if (oldCookie != null && !oldCookie.replace("JSESSIONID=", "").equals(Common.sessionId)) {
                //新sessionid，如果是登录就重发此次请求的request
                return chain.proceed(request.newBuilder()
                        .header("Cookie", "JSESSIONID=" + Common.sessionId).build());
            }

            // Reached when the request had no cookie or carried the current id, meaning the
            // session itself expired; without an activity there is nowhere to show a login screen.
            Activity activity = ActivityUtil.getLastActivity();
            if (activity == null) {
                return response;
            }
            SpUtil spUtil = new SpUtil(activity);
            // An empty saved phone sends the user to the login screen instead of logging in.
            String phone = spUtil.getString("userPhone");//用户名
            String password = "autoLogin";//密码
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {//取不到账号密码值，跳转登录页面
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        // Starts the login screen in a new task and clears the old back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        ToastUtil.show(activity, "重新登录失败");
                    }
                });
                return response;
            }
            //重新登录
            Call<HttpResult<LoginBean>> loginCall = BatteryApi.instance()
                    .userLoginRetrofit(phone, password, TextUtils.isEmpty(Common.areaId) ? "024" : Common.areaId, Constants.SYSTEM_TYPE);
            // Runs synchronously on this thread inside the lock, so waiting requests continue only
            // after it ends; an empty Common.areaId is replaced by a fixed default code.
            HttpResult<LoginBean> loginResult = loginCall.execute().body();
            if (loginResult != null) {
                if (loginResult.getErrorCode() != null && loginResult.getErrorCode() == Constants.HTTP_RESPONSE_SUC) {
                    Log.d(TAG, "==intercept拦截器重新登录成功");
                    // A success without data keeps the old session id, which the resend below then
                    // reuses.
                    if (loginResult.getData() != null) {
                        // Other requests pick up this id from Common, and it is also saved under
                        // sessionId.
                        Common.sessionId = loginResult.getData().getSessionId();
                        new SpUtil(activity).saveData("sessionId", Common.sessionId);
                    }
                    // The resent request's response replaces the timed-out one.
                    return chain.proceed(request.newBuilder()
                            .header("Cookie", "JSESSIONID=" + Common.sessionId).build());
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                            ToastUtil.show(activity, loginResult.getMessage());
                        }
                    });
                }
            } else {
                // A missing login body, such as from an HTTP error status, gets the generic
                // failure toast.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        ToastUtil.show(activity, "重新登录失败");
                    }
                });
            }

        }
        // Reached only after a failed re-login, which returns the original timed-out response.
        Log.e("Api", "------------>request end>   request_url=" + logRequestUrl);
        return response;
    }
}
