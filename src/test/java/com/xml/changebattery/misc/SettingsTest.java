/*
 * Robolectric tests of the settings screen cover the cache size label and clearing, the about
 * screen's two web pages, feedback submission, and logout followed by a fresh start that goes to
 * login. Navigation is checked by taking each started intent with next, which asserts the target
 * class. When the test carries on there, the target screen is built from that intent.
 */
package com.xml.changebattery.misc;

import static com.xml.changebattery.Riders.login;
import static com.xml.changebattery.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.common.Common;
import com.xml.changebattery.ui.login.LoginActivity;
import com.xml.changebattery.ui.main.MainActivity;
import com.xml.changebattery.ui.main.activity.AboutUsActivity;
import com.xml.changebattery.ui.main.activity.GeneralWebViewActivity;
import com.xml.changebattery.ui.main.activity.IdeaActivity;
import com.xml.changebattery.ui.main.activity.SettingActivity;
import com.xml.changebattery.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Settings: cache, about and its web pages, feedback, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application context, used for the cache folders, preferences and
     * Common.init.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestBackend.start();
    }

    /**
     * Creates the parent folders first, since a cache subfolder may not exist yet, then writes the
     * given number of zero bytes.
     */
    private static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    /**
     * Takes the oldest unread started intent and fails if it targets another class; with none
     * started, reading its component throws a NullPointerException.
     */
    private static Intent next(android.app.Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void cacheSizeSumsBothCachesRoundsHalfUpAndClears() throws Exception {
        login("13800060401");
        // External storage is reported mounted before the screen reads its caches.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        write(new File(app.getCacheDir(), "img/a"), 65536);          // 64 KB + 64 KB = 0.125 MB
        write(new File(app.getExternalCacheDir(), "b"), 65536);
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = screen.findViewById(R.id.tv_size);
        // 0.125 rounded half up to two decimals gives 0.13, which the label must show.
        assertEquals("0.13MB", size.getText().toString());
        screen.findViewById(R.id.rl_qignkong).performClick();
        // Clearing updates the label at once, with no idling.
        assertEquals("0.00MB", size.getText().toString());
    }

    @Test
    public void aboutFeedbackAndLogout() throws Exception {
        login("13800060402");
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();

        screen.findViewById(R.id.rl_about_us).performClick();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next(screen, AboutUsActivity.class)).setup().get();
        about.findViewById(R.id.rl_user_agreement).performClick();
        Intent page = next(about, GeneralWebViewActivity.class);
        assertEquals("用户协议", page.getStringExtra("title"));
        // Only the end of each URL is checked.
        assertTrue(page.getStringExtra("url").endsWith("register.html"));
        about.findViewById(R.id.rl_privacy_agreement).performClick();
        page = next(about, GeneralWebViewActivity.class);
        assertEquals("隐私政策", page.getStringExtra("title"));
        assertTrue(page.getStringExtra("url").endsWith("privacy.html"));

        screen.findViewById(R.id.rl_idea).performClick();
        IdeaActivity idea = Robolectric.buildActivity(IdeaActivity.class, next(screen, IdeaActivity.class)).setup().get();
        idea.findViewById(R.id.btn_submit).performClick();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // Submitting toasts and finishes the feedback screen in the same click.
        assertTrue(idea.isFinishing());

        screen.findViewById(R.id.btn_menu_logout).performClick();
        Intent login = next(screen, LoginActivity.class);
        // The mask keeps only these two flags, so other flags on the intent cannot fail the check,
        // while both must be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        // Logout leaves the stored user and session ids as empty strings.
        assertEquals("", new SpUtil(app).getString("userId"));
        assertEquals("", new SpUtil(app).getString("sessionId"));

        Common.init(app);                                 // a new start, as the Application does
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // With the ids cleared, creating MainActivity alone starts the login screen.
        next(main, LoginActivity.class);
    }
}
