/*
 * Shows a new version's number, notes and an optional remark, then downloads and installs the
 * package. showDownloadDialog streams the file through OkHttp on a background thread, posts
 * progress and the outcome to the main thread through handler, and on success passes the file to
 * the system installer through install. progressDialog and downloadCall are shared between the
 * cancel listener and the OkHttp callbacks.
 */
package com.xml.changebattery.ui.pop;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.xml.changebattery.R;
import com.xml.changebattery.common.version.VersionInfo;
import com.xml.changebattery.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Offers a new app version and shows itself as soon as it is built. The caller sets what
 * updateBtn does (ask for storage permission, then showDownloadDialog). forceDown 1 makes it
 * impossible to dismiss: no cancel button, no back press, and it stays after the download.
 */
public class UpdateDialog extends Dialog {

    /**
     * The MIME type the installer expects for an Android package; install sets it together with
     * the content uri.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Activity activity;
    private final VersionInfo versionInfo;
    private final Button updateBtn;
    /**
     * Bound to the main looper because OkHttp calls back on its own threads, and views may only be
     * touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;
    /**
     * Kept so that cancelling the progress dialog can stop the running request.
     */
    private Call downloadCall;

    public UpdateDialog(Context context, Activity activity, String remark, VersionInfo versionInfo) {
        super(context);
        this.activity = activity;
        this.versionInfo = versionInfo;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);

        TextView title = findViewById(R.id.txt_updateDialog_title);
        if (!TextUtils.isEmpty(versionInfo.getVersion())) {
            title.setText("发现新版本 " + versionInfo.getVersion());
        }
        ((TextView) findViewById(R.id.txt_updateDialog_content)).setText(versionInfo.getDisplayMessage());
        TextView remarkView = findViewById(R.id.txt_updateDialog_remark);
        // The remark row is shown only when there is text for it; otherwise it keeps the
        // visibility the layout gives it.
        if (!TextUtils.isEmpty(remark)) {
            remarkView.setText(remark);
            remarkView.setVisibility(View.VISIBLE);
        }

        updateBtn = findViewById(R.id.btn_updateDialog_update);
        Button cancelBtn = findViewById(R.id.btn_updateDialog_cancel);
        if (isForce()) {
            cancelBtn.setVisibility(View.GONE);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        } else {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        show();
    }

    public Button getUpdateBtn() {
        return updateBtn;
    }

    private boolean isForce() {
        return versionInfo.getForceDown() == 1;
    }

    /**
     * Downloads versionInfo's downloadURL into the app's own download folder (the cache when
     * there is no external storage) with a progress dialog, then starts the installer.
     */
    public void showDownloadDialog() {
        // Built first, so a malformed downloadURL throws here, before this dialog is dismissed or
        // the progress dialog appears.
        final Request request = new Request.Builder().url(versionInfo.getDownloadURL()).build();
        // A forced update keeps this dialog so the user can try again if the install is left.
        if (!isForce()) {
            dismiss();
        }
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        // A fixed file name means each download overwrites the previous one instead of piling up
        // copies.
        final File apkFile = new File(dir, "changebattery_update.apk");

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("正在下载新版本");
        progressDialog.setMax(100);
        progressDialog.setCanceledOnTouchOutside(false);
        // Only an optional update can be cancelled by back press; the listener below then cancels
        // the call, OkHttp reports an IOException, and onDownloadFailed closes the progress dialog
        // without a toast because the call is marked cancelled.
        progressDialog.setCancelable(!isForce());
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadCall != null) {
                    downloadCall.cancel();
                }
            }
        });
        progressDialog.show();

        downloadCall = new OkHttpClient().newCall(request);
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onDownloadFailed(call);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        onDownloadFailed(call);
                        return;
                    }
                    // contentLength is -1 when the server sends no length; then no percentages are
                    // posted and the bar jumps straight to 100 at the end.
                    long total = body.contentLength();
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(apkFile);
                    try {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int lastPercent = -1;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (total > 0) {
                                // For example, done 4194304 of total 10485760 bytes gives
                                // 419430400 / 10485760 = 40 percent; the long arithmetic keeps
                                // done * 100 from overflowing on large files.
                                final int percent = (int) (done * 100 / total);
                                // Posting only when the whole percent changes limits progress
                                // messages to at most 101, however many 8 KB chunks arrive.
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.setProgress(percent);
                                        }
                                    });
                                }
                            }
                        }
                    } finally {
                        // Closing in finally releases the file and the stream even when a read or
                        // write throws; the exception then reaches the outer catch.
                        out.close();
                        in.close();
                    }
                    // Reached only after the whole body has been written, so the installer is
                    // never given a partial file.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setProgress(100);
                            progressDialog.dismiss();
                            install(apkFile);
                        }
                    });
                } catch (IOException e) {
                    // The partly written file is removed so no broken package is left in the
                    // folder.
                    apkFile.delete();
                    onDownloadFailed(call);
                } finally {
                    // The response is closed on every path, including the early failure return
                    // above.
                    response.close();
                }
            }
        });
    }

    /**
     * Dismissal goes through handler because this is called from OkHttp's threads.
     */
    private void onDownloadFailed(final Call call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // A download the user cancelled needs no message.
                if (!call.isCanceled()) {
                    ToastUtil.show(activity, "下载失败，请重试");
                }
            }
        });
    }

    /** Hands the package to the system installer through the manifest's FileProvider (package name + ".fileprovider"). */
    private void install(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A content uri is used instead of a file uri, which newer Android versions refuse to pass
        // to another app.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
        intent.setDataAndType(uri, APK_TYPE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
