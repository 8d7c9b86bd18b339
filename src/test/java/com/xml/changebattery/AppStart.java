package com.xml.changebattery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.xml.changebattery.ui.main.LaunchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: the backend stand-in and LaunchActivity under Robolectric, with a
 * screenshot of the first screen saved as target/launch.png.
 */
public class AppStart {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        if (!result.wasSuccessful()) {
            throw new IllegalStateException("the app did not start");
        }
        // Robolectric's main thread is not a daemon, so the JVM would wait for it forever.
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            String url = TestBackend.start();
            System.out.println("backend stand-in at " + url);
            Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            View window = activity.getWindow().getDecorView();
            // An activity's window has no size until it is measured and laid out, so the decor
            // view gets an exact 1080 by 1920 frame before drawing.
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File out = new File("target/launch.png");
            // Creates the target directory if it does not exist yet; the path is relative to the
            // working directory.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
            TestBackend.backend.shutdown();
        }
    }
}
