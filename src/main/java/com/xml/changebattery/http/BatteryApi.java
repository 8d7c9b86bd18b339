/*
 * Builds once per process the Retrofit service used for every server call and keeps it in a static
 * field. instance() assembles an OkHttp client with a connect timeout, TLS sockets whose trust
 * decisions go to the platform default trust manager, host name checks by the platform verifier,
 * and three interceptors in order: shared headers and session cookie, BASIC logging, then
 * SessionInterceptor. Retrofit converts bodies with Gson and adapts calls to RxJava 2 Observables.
 */
package com.xml.changebattery.http;

import com.xml.changebattery.common.Common;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class BatteryApi {

    /**
     * 10 * 1000 = 10000 ms, ten seconds, used only as the connect timeout; read and write timeouts
     * stay at OkHttp's defaults.
     */
    public static final int DEFAULT_TIMEOUT = 10 * 1000;
    /**
     * Set on the first instance() call and returned afterwards, so headers, timeouts and base URL
     * are fixed from then on.
     */
    private static BatteryService apiInstance;

    private static String baseDomain = "https://api.powerswap.example/";

    public static BatteryService instance() {
        if (apiInstance == null) {

            HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
            logInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
            builder.sslSocketFactory(getSSLSocketFactory(), new CustomTrustManager());
            // Delegates to the platform's default verifier, so the server certificate must match
            // the requested host name.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    //统一添加公用参数
                    Request original = chain.request();
                    // Keeps method and body unchanged and adds the JSON Content-Type and session
                    // cookie; Common.sessionId is read per request, so a session stored after the
                    // client was built is still sent, and a null one is sent as the text "null".
                    Request request = original.newBuilder()
                            .addHeader("Content-Type", "application/json;charset=UTF-8")
                            .addHeader("Cookie", "JSESSIONID=" + Common.sessionId)
                            .method(original.method(), original.body())
                            .build();

                    return chain.proceed(request);

                }
            });
            // Application interceptors run in the order added, so the logger sees the request with
            // the headers above and SessionInterceptor runs last; at BASIC level only the request
            // line and response status are logged.
            builder.addInterceptor(logInterceptor);
            builder.addInterceptor(SessionInterceptor.instance());

            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
            // The base URL ends with "/", which Retrofit requires, so each service path is
            // appended under it.
            retrofitBuilder.baseUrl(SHOP_SELLER_SERVER);
            retrofitBuilder.client(builder.build());

            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());

            Retrofit retrofit = retrofitBuilder.build();

            apiInstance = retrofit.create(BatteryService.class);
        }
        return apiInstance;
    }

    /**
     * Static fields initialize in textual order and this one sits below baseDomain, so the join
     * never sees null; it is read only when instance() first builds Retrofit.
     */
    public static String SHOP_SELLER_SERVER = baseDomain + "PowerUserServer/";

    /**
     * A TLS context with no client key managers and a CustomTrustManager, so server chains are
     * checked against the platform's default trusted certificates.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new CustomTrustManager()}, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
        }
        return sslSocketFactory;
    }

    /**
     * 委托给系统默认的证书校验
     */
    public static class CustomTrustManager implements X509TrustManager {

        private final X509TrustManager defaultTrustManager = loadDefaultTrustManager();

        /**
         * A null KeyStore makes the factory load the platform's default trusted CAs; the first
         * X509TrustManager found is returned, and a setup error or none found throws
         * IllegalStateException, which aborts building the enclosing CustomTrustManager.
         */
        private static X509TrustManager loadDefaultTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        return (X509TrustManager) trustManager;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No X509TrustManager");
        }

        /**
         * All three overrides forward unchanged, so accept and reject decisions and issuer lists
         * are exactly the default manager's.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }
}
