/*
 * Tests ChangeBatteryActivity, which polls the cabinet swap status on the backend and updates its
 * screen from each reply. In the first test the rider holds a battery and the swap request has
 * been accepted. The screen then goes from a tips dialog, to a "take the battery" prompt during
 * which back is ignored, to a success layout with a return button. The second test checks that an
 * error reply, or data that is not an object, is retried after five seconds. It also checks that
 * destroying the screen stops the polling.
 */
package com.xml.changebattery.borrow;

import static com.xml.changebattery.Riders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.ui.borrow.ChangeBatteryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The cabinet swap's progress screen. */
@RunWith(RobolectricTestRunner.class)
public class ChangeBatteryActivityTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @Test
    public void pollsFromTipDialogToTakeBatteryToSuccessAndBackIsBlocked() throws Exception {
        ready("13800030021");
        operate(STATION, "1500", "");
        // The swap must already be accepted (errorCode 100) before the screen opens, so its first
        // status query finds a swap under way.
        assertEquals(Integer.valueOf(100), api().cabinetChangePower(CABINET).blockingFirst().getErrorCode());

        ChangeBatteryActivity screen = Robolectric.buildActivity(ChangeBatteryActivity.class).setup().get();
        TestBackend.idleUntil(() -> tip(screen) != null && tip(screen).getView() != null);
        assertEquals("将电池插入电池舱的电源上，\n并关闭电池舱门",
                text(tip(screen).getView(), R.id.txt_tipsDialog_content));
        // Kept so the dialog can still be checked after the screen moves on and removes it from
        // view.
        DialogFragment shown = tip(screen);

        pass(5, () -> "请去取02号柜中电池，并关闭舱门".equals(text(screen, R.id.txt_change_changeTip)));
        // Once the take-battery stage is reached, the earlier dialog has been dismissed.
        assertNull(shown.getDialog());
        screen.onBackPressed();
        // While the swap runs, onBackPressed is swallowed and the screen stays open.
        assertFalse(screen.isFinishing());

        View back = screen.findViewById(R.id.btn_change_return);
        pass(5, () -> back.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_change_sucTip).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_change_newLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.txt_change_changeTip).getVisibility());
        back.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedStatusQueryIsRetriedFiveSecondsLater() throws Exception {
        ready("13800030022");
        operate(STATION, "1500", "");
        ActivityController<ChangeBatteryActivity> controller = Robolectric.buildActivity(ChangeBatteryActivity.class).setup();
        ChangeBatteryActivity screen = controller.get();
        // the error reply has come back once the retry is queued
        TestBackend.idleUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        assertNull("no swap yet: errorCode 0, no dialog", tip(screen));

        api().cabinetChangePower(CABINET).blockingFirst();
        // A string and a null in "data" are forced one after the other, and each must again leave
        // a retry on the looper instead of ending the polling.
        for (String data : new String[] {"\"busy\"", "null"}) {   // not an object: retried too
            TestBackend.backend.nextReply("CabinetOpeController/queryChangeStatus.do", 200, "{\"errorCode\":100,\"message\":\"ok\",\"data\":" + data + "}");
            pass(5, () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        }
        pass(5, () -> tip(screen) != null);

        // After destroy, one more pass, sleep and idle give a would-be poll the chance to run; the
        // tip must still show the in-progress text.
        controller.destroy();
        pass(5, () -> true);
        Thread.sleep(300);
        idle();
        assertEquals("no poll after destroy", "正在换电，请稍候…", text(screen, R.id.txt_change_changeTip));
    }

    /**
     * Finds the tips dialog by its "tipsDialog" tag; this is null until the screen has shown it.
     */
    private static DialogFragment tip(ChangeBatteryActivity a) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tipsDialog");
    }
}
