/*
 * Carries one failure into NetResultObserver.onFailure: server code and message, or a thrown
 * error.
 */
package com.xml.changebattery.http;

public class HttpFailedData {
    public int errorCode;

    public String message;

    public Throwable throwable;
}
