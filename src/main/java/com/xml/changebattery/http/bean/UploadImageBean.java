/*
 * Tracks one image upload: its url, local path, tag, progress, completion and new-image flags, and
 * the running OSS task.
 */
package com.xml.changebattery.http.bean;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;

public class UploadImageBean {
    public String url;
    public String path;
    public String tag;
    public int progress;
    public boolean hasComplete = false;
    public boolean newAddImage=false;
    public OSSAsyncTask uploadImageTask;
}
