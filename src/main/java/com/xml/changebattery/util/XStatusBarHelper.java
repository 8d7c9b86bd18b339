package com.xml.changebattery.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colouring for the screens. alpha is the strength (0 to 1) of a black shade laid over
 * the colour; 0 keeps the colour as it is. Below Android 5 the bar is left as the theme makes it.
 */
public class XStatusBarHelper {

    public static void tintStatusBar(Activity activity, int color, float alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(shade(color, alpha));
    }

    /**
     * For a screen whose root is a DrawerLayout: the drawer paints the bar, so an open drawer
     * shows under the same colour.
     */
    public static void tintStatusBarForDrawer(Activity activity, DrawerLayout drawerLayout, int color, float alpha) {
        tintStatusBar(activity, color, alpha);
        drawerLayout.setStatusBarBackgroundColor(shade(color, alpha));
    }

    /**
     * Dark status bar icons, for a light bar (Android 6 and later).
     */
    public static void setStatusBarDarkMode(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Keeps the content view below the status bar even when the layout is drawn behind it.
     */
    public static void forceFitsSystemWindows(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setFitsSystemWindows(true);
        }
    }

    /**
     * A transparent status bar with the layout drawn behind it.
     */
    public static void immersiveStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private static int shade(int color, float alpha) {
        float keep = 1 - Math.max(0f, Math.min(1f, alpha));
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
    }
}
