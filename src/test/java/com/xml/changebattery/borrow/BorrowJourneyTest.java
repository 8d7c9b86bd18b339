package com.xml.changebattery.borrow;

import static com.xml.changebattery.Riders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.ui.borrow.BatteryInfoActivity;
import com.xml.changebattery.ui.main.MainActivity;
import com.xml.changebattery.ui.main.ScanQRCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/** Borrowing: from the map screen's scan button to a borrowed battery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BorrowJourneyTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @After
    public void tearDown() {
        // The scanner reads its frame from this property, so it is cleared to keep later tests
        // from seeing this QR code.
        System.clearProperty("camera.frame");
    }

    @Test
    public void scanButtonScanCodeConfirmAndPollUntilBorrowed() throws Exception {
        ready("13800030001");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.CAMERA);
        cameraSees(STATION);

        MainActivity main = openMain();
        main.findViewById(R.id.btn_main_scan).performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. The scanner may start
        // only after replies land, so the intent is awaited rather than read once.
        TestBackend.idleUntil(() -> (next[0] = app.getNextStartedActivity()) != null);
        assertEquals(ScanQRCodeActivity.class.getName(), next[0].getComponent().getClassName());

        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, next[0]).setup().get();
        // Setting the scanner up is enough for it to decode the frame, pass the code on as the
        // result extra and finish.
        Intent info = shadowOf(scanner).getNextStartedActivity();
        assertEquals(BatteryInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(STATION, info.getStringExtra("result"));
        assertTrue(scanner.isFinishing());

        BatteryInfoActivity screen = Robolectric.buildActivity(BatteryInfoActivity.class, info).setup().get();
        TextView button = screen.findViewById(R.id.btn_change_confirm);
        TestBackend.idleUntil(() -> "确认借电".contentEquals(button.getText()));
        assertEquals("48V20Ah", text(screen, R.id.tvBatteryModelNum_new));
        assertEquals("西湖文化广场换电站", text(screen, R.id.tvBorrowStationName_new));

        button.performClick();
        TestBackend.idleUntil(() -> "取消借电".contentEquals(button.getText()));
        String order = text(screen, R.id.tvNumber_new);
        assertTrue(order.length() > 0);
        pass(5, () -> "返回".contentEquals(button.getText()));
        assertEquals(order, text(screen, R.id.tvNumber_new));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_status_new).getVisibility());
        assertTrue(text(screen, R.id.tvBorryTimeNum_new).length() > 0);
        // Another 6 s pass with the result already shown; the label must stay put, proving the
        // polling stopped rather than firing again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        Thread.sleep(300);
        idle();
        assertEquals("polling has stopped", "返回", button.getText().toString());
        assertEquals("1", api().checkUserInfoForBorrowPower().blockingFirst().getData().getString("powerFlag"));

        button.performClick();
        assertTrue(screen.isFinishing());
    }
}
