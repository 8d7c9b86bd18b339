package com.xml.changebattery.http;

/**
 * Every reply of the server: {"errorCode": int, "message": string, "data": T}. errorCode is null
 * when the reply has none.
 */
public class HttpResult<T> {
    private Integer errorCode;

    private String message;

    private T data;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

}
