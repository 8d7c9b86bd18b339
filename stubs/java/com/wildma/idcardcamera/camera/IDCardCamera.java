/*
 * Stand-in for IDCardCamera (com.wildma:IDCardCamera). Why: the library photographs ID cards with
 * a device camera; this host has none and the library is not served. Written from
 * CertificationActivity's calls: IDCardCamera.create(activity).openCamera(1 | 2), then in
 * onActivityResult resultCode 17 with requestCode = the type, and IDCardCamera.getImagePath(data).
 * The capture screen is CameraActivity (declared in the app's manifest).
 */
package com.wildma.idcardcamera.camera;

import android.app.Activity;
import android.content.Intent;

public final class IDCardCamera {
    /** Front of the ID card (the side with the photo). */
    public static final int TYPE_IDCARD_FRONT = 1;
    /** Back of the ID card (the side with the issuing authority). */
    public static final int TYPE_IDCARD_BACK = 2;
    /** Result code of a capture that delivered a picture. */
    public static final int RESULT_CODE = 0x11;

    static final String EXTRA_TYPE = "take_type";
    static final String EXTRA_IMAGE_PATH = "image_path";

    private final Activity activity;

    private IDCardCamera(Activity activity) {
        this.activity = activity;
    }

    public static IDCardCamera create(Activity activity) {
        return new IDCardCamera(activity);
    }

    /**
     * Opens the capture screen for the side {@code type}; the result comes back to the activity's
     * onActivityResult with requestCode = type and, when a picture was taken, RESULT_CODE.
     */
    public void openCamera(int type) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        activity.startActivityForResult(intent, type);
    }

    /** The path of the captured picture in a capture's result, or null when there is none. */
    public static String getImagePath(Intent data) {
        return data == null ? null : data.getStringExtra(EXTRA_IMAGE_PATH);
    }
}
