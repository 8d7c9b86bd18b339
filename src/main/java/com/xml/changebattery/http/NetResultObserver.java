/*
 * Base RxJava observer for HttpResult calls that turns each emission into one onSuccess or
 * onFailure callback for subclasses. onSubscribe keeps the Disposable so onNext can drop results
 * arriving after disposal. A code equal to Constants.HTTP_RESPONSE_SUC goes to onSuccess, while
 * other codes, a null result and any stream error go to onFailure wrapped in HttpFailedData.
 */
package com.xml.changebattery.http;

import android.content.Context;

import com.xml.changebattery.common.Constants;
import com.xml.changebattery.util.ToastUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;

import retrofit2.HttpException;

public abstract class NetResultObserver<T> implements Observer<HttpResult<T>> {

    /**
     * Code handed to onFailure when a null result is emitted, set apart from server codes.
     */
    public static int otherError = -999;


    private Disposable disposable;

    private Context mContext;

    private boolean needToastOnFailed = true;

    public NetResultObserver(Context context) {
        mContext = context;
    }

    public NetResultObserver(Context context, boolean needToastOnFailed) {
        mContext = context;
        this.needToastOnFailed = needToastOnFailed;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
    }


    @Override
    public void onNext(HttpResult<T> tHttpResult) {
        // Drops results delivered after the subscription was disposed, so no callback fires.
        if(disposable.isDisposed()){
            return;
        }
        if(tHttpResult != null){
            if(Constants.HTTP_RESPONSE_SUC == tHttpResult.getErrorCode()){
                // A success without data reaches onSuccess with null.
                onSuccess(tHttpResult.getData(), tHttpResult.getErrorCode(), tHttpResult.getMessage());
            } else {
                // The code is compared as text, so only code 2 skips the toast; 0 or 1 is still
                // shown when needToastOnFailed is true.
                if(!"2".equals(String.valueOf(tHttpResult.getErrorCode()))){
                        if(needToastOnFailed){
                            ToastUtil.show(mContext, tHttpResult.getMessage());
                        }
                }

                HttpFailedData httpFailedData = new HttpFailedData();
                httpFailedData.errorCode = tHttpResult.getErrorCode();
                httpFailedData.message = tHttpResult.getMessage();

                onFailure(httpFailedData);
            }


        } else {
            HttpFailedData httpFailedData = new HttpFailedData();
            httpFailedData.errorCode = otherError;
            httpFailedData.message = "获取数据失败，请重试";

            onFailure(httpFailedData);
            // This toast follows onFailure and ignores needToastOnFailed.
            ToastUtil.show(mContext, httpFailedData.message);
        }
    }

    @Override
    public void onError(Throwable e) {
        // errorCode keeps the int default 0, equal to Constants.HTTP_ONFAILURE, and no toast is
        // shown here, so subclasses decide what to display.
        HttpFailedData httpFailedData = new HttpFailedData();
        httpFailedData.throwable = e;
        if (e instanceof UnknownHostException) {
            httpFailedData.message = "连接服务器失败请重试";
        } else if (e instanceof HttpException) {
            httpFailedData.message = "连接服务器失败请重试";
        }  else{
            httpFailedData.message = "请求失败，请重试";
        }

        onFailure(httpFailedData);

    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T data, int errorCode, String msg);

    /**
     * throwable is set only for stream errors; errorCode carries a server value only for failed
     * results.
     */
    public abstract void onFailure(HttpFailedData failedData);
}
