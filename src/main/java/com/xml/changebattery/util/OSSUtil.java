package com.xml.changebattery.util;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

/**
 * Uploads files to Aliyun OSS. The endpoint, the read-back host, the key pair and the bucket are
 * settings: set them before an upload (tests point ENDPOINT and HOST at the local stand-in).
 */
public class OSSUtil {

    public static String ENDPOINT = "https://oss.powerswap.example";

    /** Where uploaded objects are read back: an object's url is HOST + its key. */
    public static String HOST = "https://cdn-oss.example/";

    public static String ACCESS_KEY_ID = "powerswap-app";

    public static String ACCESS_KEY_SECRET = "powerswap-app-secret";

    public static String BUCKET_NAME = "powerswap";

    /**
     * Starts uploading the file at path as the object dir + name and returns the task, which can
     * be cancelled. timeoutSeconds bounds both connecting and each read or write. The callback
     * runs on the SDK's worker threads, not on the main thread.
     */
    public static OSSAsyncTask upLoadFile(Context context, String path, String dir, String name, int timeoutSeconds, final UploadCallBack callBack) {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(timeoutSeconds * 1000);
        conf.setSocketTimeout(timeoutSeconds * 1000);
        OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID, ACCESS_KEY_SECRET);
        OSSClient oss = new OSSClient(context.getApplicationContext(), ENDPOINT, credentialProvider, conf);

        PutObjectRequest put = new PutObjectRequest(BUCKET_NAME, dir + name, path);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                callBack.onProgress(request, currentSize, totalSize);
            }
        });
        return oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                callBack.onSuccess(request, result);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                callBack.onFailed(request, clientException, serviceException);
            }
        });
    }

    public interface UploadCallBack {
        void onProgress(PutObjectRequest request, long currentSize, long totalSize);

        void onSuccess(PutObjectRequest request, PutObjectResult result);

        void onFailed(PutObjectRequest request, ClientException clientException, ServiceException serviceException);
    }
}
