/*
 * Robolectric tests of the web page screen cover the title from the intent, placeholders filled
 * from extras, link loading, the error view on failed loads, reloading from it, and the back
 * button. Robolectric runs no web engine, so the tests read the last URL handed to the WebView's
 * shadow. They also call the screen's WebViewClient methods directly with hand-built requests and
 * errors.
 */
package com.xml.changebattery.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.xml.changebattery.R;
import com.xml.changebattery.ui.main.activity.GeneralWebViewActivity;
import com.xml.changebattery.ui.view.BatteryTitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The web page screen. There is no web engine here: the engine's callbacks are called as it would. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Placeholders take the form *name*, and open fills them from extras of the same name.
     */
    private static final String PAGE = "https://static.example/h5/staff.html?empId=*empId*&status=*status*";

    /**
     * Extras are read two at a time, as a name then its value.
     */
    private static GeneralWebViewActivity open(String url, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeneralWebViewActivity.class)
                .putExtra("url", url).putExtra("title", "员工");
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(GeneralWebViewActivity.class, intent).setup().get();
    }

    private static String loaded(GeneralWebViewActivity screen) {
        // The URL the screen last asked the WebView to load.
        return shadowOf((WebView) screen.findViewById(R.id.webView_web)).getLastLoadedUrl();
    }

    @Test
    public void pageLoadsShowsErrorReloadsAndCloses() {
        GeneralWebViewActivity screen = open(PAGE, "empId", "E7", "status", "1");
        BatteryTitleBar bar = screen.findViewById(R.id.titleBar_webView);
        assertEquals("员工", bar.getTxt_titleBar_title().getText().toString());
        assertEquals("https://static.example/h5/staff.html?empId=E7&status=1", loaded(screen));

        WebView web = screen.findViewById(R.id.webView_web);
        // Called as the engine would call it for a tapped link; the screen must load the link in
        // the same WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://static.example/h5/next.html");
        assertEquals("https://static.example/h5/next.html", loaded(screen));
        WebResourceError failed = new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        View error = screen.findViewById(R.id.errorView_web);
        // Not the main frame: a sub-resource failure leaves the error view hidden.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://static.example/h5/logo.png", false), failed);
        assertEquals(View.GONE, error.getVisibility());   // only an image failed: the page stays
        // A main-frame failure shows the error view.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://static.example/h5/next.html", true), failed);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Tapping the error view hides it and reloads the first URL with its filled placeholders,
        // not the last link.
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("https://static.example/h5/staff.html?empId=E7&status=1", loaded(screen));

        bar.getBtn_titleBar_back().performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void handleUrlFillsEveryPlaceholderAndDropsMissingOnes() {
        // Placeholders with no matching extra are replaced with nothing.
        assertEquals("https://static.example/h5/staff.html?empId=&status=",
                loaded(open(PAGE)));
        // Every occurrence is replaced, including repeats in the path and the query.
        assertEquals("https://a.example/E1/x?e=E1&status=2",
                loaded(open("https://a.example/*empId*/x?e=*empId*&status=*status*", "empId", "E1", "status", "2")));
        // A URL without placeholders loads unchanged even when extras are given.
        assertEquals("https://a.example/plain?empId=1", loaded(open("https://a.example/plain?empId=1", "empId", "E9")));
    }

    /**
     * Only the URL and the main-frame flag vary; the other request fields are fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
