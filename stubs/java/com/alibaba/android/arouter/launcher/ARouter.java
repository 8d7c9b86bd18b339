/*
 * Stand-in for ARouter (com.alibaba:arouter-api, launcher.ARouter). Why: the served arouter-api
 * finds its route tables only by scanning the APK's dex files (or through its Gradle plugin),
 * which this host lacks, so every navigation would fail. Written from the app's calls: init(app)
 * from the Application, getInstance().build(path) -> Postcard, and
 * getInstance().navigation(SerializationService.class) from the Autowired helper.
 *
 * Routes: the app's route paths (RouteCons) end with the simple name of the target activity
 * ("/activity/PayDepositActivity"), so a path resolves to the activity declared in the manifest
 * whose simple class name equals the path's last segment. The declared activities are read from
 * PackageManager once per init. An unknown path is logged and nothing starts.
 */
package com.alibaba.android.arouter.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.arouter.facade.Postcard;

import java.util.HashMap;
import java.util.Map;

public final class ARouter {
    private static final String TAG = "ARouter";
    private static volatile ARouter instance;

    private final Context appContext;
    /** Simple class name -> fully qualified class name, from the manifest's activities. */
    private final Map<String, String> activities = new HashMap<>();

    private ARouter(Application application) {
        this.appContext = application.getApplicationContext();
        String pkg = application.getPackageName();
        try {
            PackageInfo info = application.getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo a : info.activities) {
                    String name = a.name.startsWith(".") ? pkg + a.name : a.name;
                    String simple = name.substring(name.lastIndexOf('.') + 1);
                    if (activities.containsKey(simple)) {
                        Log.w(TAG, "two activities named " + simple + "; routes use " + activities.get(simple));
                    } else {
                        activities.put(simple, name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "cannot read the activities of " + pkg, e);
        }
        Log.i(TAG, "init: " + activities.size() + " activity routes");
    }

    /** Reads the routes of the application's package; calling it again starts afresh. */
    public static synchronized void init(Application application) {
        instance = new ARouter(application);
    }

    public static ARouter getInstance() {
        ARouter r = instance;
        if (r == null) {
            throw new IllegalStateException("ARouter: call ARouter.init(application) first");
        }
        return r;
    }

    public Postcard build(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("ARouter: empty route path");
        }
        return new Postcard(path);
    }

    /**
     * Looks up a service by its interface. This stand-in registers no services (the app defines
     * none), so the answer is always null.
     */
    public <T> T navigation(Class<? extends T> service) {
        Log.d(TAG, "no service registered for " + service.getName());
        return null;
    }

    /** The class name the path resolves to, or null when no declared activity matches it. */
    public String resolve(String path) {
        String p = path;
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        String last = p.substring(p.lastIndexOf('/') + 1);
        return activities.get(last);
    }

    /**
     * Starts the postcard's activity: from {@code activity} for a result when one is given and
     * requestCode >= 0, else from the application context in a new task. Runs on the main thread.
     */
    public void navigate(final Postcard postcard, final Activity activity, final int requestCode) {
        final String className = resolve(postcard.getPath());
        if (className == null) {
            Log.w(TAG, "no route for path " + postcard.getPath() + "; nothing started");
            return;
        }
        Runnable start = new Runnable() {
            @Override
            public void run() {
                Context from = activity != null ? activity : appContext;
                Intent intent = new Intent();
                intent.setClassName(from.getPackageName(), className);
                intent.putExtras(postcard.getExtras());
                Log.i(TAG, "navigate " + postcard.getPath() + " -> " + className);
                if (activity != null) {
                    if (requestCode >= 0) {
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivity(intent);
                    }
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
    }
}
