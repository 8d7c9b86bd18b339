/*
 * Stand-in for IDCardCamera's CameraActivity (com.wildma:IDCardCamera). Why: the real screen
 * shows a device camera's preview; this host has no camera and the library is not served.
 * Started by IDCardCamera.openCamera(type) for a result.
 *
 * The camera's picture is the file named by the system property {@code camera.frame}. The screen
 * (built in code: a title for the side, the current picture, a capture button) copies that file,
 * when it is a JPEG or PNG, into the app's cache directory and finishes with
 * IDCardCamera.RESULT_CODE and the copy's path. No picture: a toast, the screen stays; back
 * cancels.
 */
package com.wildma.idcardcamera.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraActivity extends Activity {
    private static final String TAG = "IDCardCamera";
    /** System property naming the picture file that stands for the camera's frame. */
    public static final String CAMERA_FRAME_PROPERTY = "camera.frame";

    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(IDCardCamera.EXTRA_TYPE, IDCardCamera.TYPE_IDCARD_FRONT);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.BLACK);

        TextView title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        title.setGravity(Gravity.CENTER);
        title.setText(type == IDCardCamera.TYPE_IDCARD_BACK
                ? "请将身份证国徽面放入框内" : "请将身份证人像面放入框内");
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        File frame = frameFile();
        if (frame != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                copy(frame, bytes);
            } catch (IOException e) {
                Log.w(TAG, "cannot read the picture " + frame, e);
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
            if (bitmap != null) {
                preview.setImageBitmap(bitmap);
            }
        }
        root.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button captureButton = new Button(this);
        captureButton.setText("拍照");
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });
        root.addView(captureButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private static File frameFile() {
        String path = System.getProperty(CAMERA_FRAME_PROPERTY);
        if (path == null) {
            return null;
        }
        File f = new File(path);
        return f.isFile() ? f : null;
    }

    /** Takes the current picture: stores a copy in the cache and answers its path. */
    private void capture() {
        File frame = frameFile();
        String ext = frame == null ? null : pictureExtension(frame);
        if (ext == null) {
            Log.w(TAG, "no picture from the camera (" + CAMERA_FRAME_PROPERTY + "="
                    + System.getProperty(CAMERA_FRAME_PROPERTY) + ")");
            Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        String side = type == IDCardCamera.TYPE_IDCARD_BACK ? "back" : "front";
        File out = new File(getCacheDir(), "idcard_" + side + "_" + System.currentTimeMillis() + ext);
        try {
            copy(frame, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot store the picture", e);
            Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i(TAG, "captured " + side + " -> " + out.getPath());
        Intent result = new Intent();
        result.putExtra(IDCardCamera.EXTRA_IMAGE_PATH, out.getAbsolutePath());
        setResult(IDCardCamera.RESULT_CODE, result);
        finish();
    }

    /** ".jpg" or ".png" by the file's signature, null for anything else. */
    private static String pictureExtension(File f) {
        byte[] head = new byte[8];
        int n;
        try (InputStream in = new FileInputStream(f)) {
            n = in.read(head);
        } catch (IOException e) {
            return null;
        }
        if (n >= 3 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8 && (head[2] & 0xff) == 0xFF) {
            return ".jpg";
        }
        if (n >= 8 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G'
                && head[4] == 0x0D && head[5] == 0x0A && head[6] == 0x1A && head[7] == 0x0A) {
            return ".png";
        }
        return null;
    }

    private static void copy(File from, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            copy(from, out);
        }
    }

    private static void copy(File from, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) {
                out.write(buf, 0, r);
            }
        }
    }
}
