/*
 * Robolectric tests of the update offer. From the home screen a version dialog leads through a
 * storage permission request to a download progress dialog and an install intent. From settings,
 * an older installed build shows the new-version marker and dialog, and a newer one gets a
 * latest-version toast. Dialogs are found among those Robolectric recorded as shown, and started
 * intents are scanned by action, since other screens may be started first.
 */
package com.xml.changebattery.misc;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.xml.changebattery.Riders.bindLocation;
import static com.xml.changebattery.Riders.login;
import static com.xml.changebattery.TestBackend.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.ui.main.MainActivity;
import com.xml.changebattery.ui.main.activity.SettingActivity;
import com.xml.changebattery.ui.pop.UpdateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** App update: the stand-in offers 1.1.0; the installed build is versionCode 1 unless a test changes it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return (T) dialogs.get(i);
        }
        return null;
    }

    private static Intent started(Activity from, String action) {
        // Drains started intents until one has the wanted action. The skipped ones are consumed,
        // and null comes back when none match.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    private SettingActivity openSettings(int versionCode) throws Exception {
        // Sets the installed build's version code in Robolectric's package manager before the
        // screen is built, so its version check reads this value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(versionCode);
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void mainScreenOffersUpdateDownloadsAndInstalls() throws Exception {
        login("13800060501");
        bindLocation();                                   // the host binds the home screen to it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog follows an answered request, so it is polled for.
        idleUntil(() -> shown(UpdateDialog.class) != null);
        UpdateDialog offer = shown(UpdateDialog.class);
        assertEquals("发现新版本 1.1.0", ((TextView) offer.findViewById(R.id.txt_updateDialog_title)).getText().toString());
        assertTrue(((TextView) offer.findViewById(R.id.txt_updateDialog_content)).getText().toString().startsWith("1. 新增换电柜扫码换电"));

        // Without the storage permission the first tap only asks for it, with request code 113,
        // and the offer stays open.
        offer.getUpdateBtn().performClick();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(113, asked.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertTrue(offer.isShowing());

        // Once granted, the second tap closes the offer and starts the download shown in a
        // progress dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        offer.getUpdateBtn().performClick();
        assertFalse(offer.isShowing());
        ProgressDialog progress = shown(ProgressDialog.class);
        assertNotNull(progress);
        idleUntil(() -> !progress.isShowing());
        // The download reached 100 before its dialog closed.
        assertEquals(100, progress.getProgress());
        Intent install = started(main, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed to the installer as a content URI from the app's file provider.
        assertEquals("content://com.xml.changebattery.fileprovider/update_download/changebattery_update.apk",
                install.getData().toString());
    }

    @Test
    public void settingsMarkOptionalAndLatest() throws Exception {
        login("13800060502");
        // Version code 1 gets the offer, the marker and an optional dialog that has a cancel
        // button.
        SettingActivity settings = openSettings(1);
        idleUntil(() -> shown(UpdateDialog.class) != null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.txt_setting_hasNewVersion).getVisibility());
        UpdateDialog optional = shown(UpdateDialog.class);
        optional.findViewById(R.id.btn_updateDialog_cancel).performClick();
        assertFalse(optional.isShowing());

        // A second settings screen with version code 2 shows no dialog, toasts instead and hides
        // the marker.
        SettingActivity latest = openSettings(2);
        idleUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, latest.findViewById(R.id.txt_setting_hasNewVersion).getVisibility());
    }
}
