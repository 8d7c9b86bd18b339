/*
 * Stand-in for lib_zxing's CodeUtils (com.uuzuche:lib_zxing). Why: the scanner library drives a
 * device camera and is not served for this build; this host has no camera. Written from
 * ScanQRCodeActivity's calls: CodeUtils.setFragmentArgs(fragment, layoutId) and the nested
 * AnalyzeCallback {onAnalyzeSuccess(Bitmap, String), onAnalyzeFailed()}.
 */
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.os.Bundle;

public final class CodeUtils {
    /** Argument key under which the fragment finds the layout standing for its camera view. */
    static final String ARG_LAYOUT_ID = "camera_layout_id";

    private CodeUtils() {
    }

    /** Receives what the scanner read from a camera frame. */
    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        void onAnalyzeFailed();
    }

    /** Makes {@code fragment} show the layout {@code layoutId} as its camera view. */
    public static void setFragmentArgs(CaptureFragment fragment, int layoutId) {
        if (fragment == null || layoutId == -1) {
            return;
        }
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        fragment.setArguments(args);
    }
}
