/*
 * Robolectric tests of the borrow flow, run against TestBackend. Each test puts a rider into a
 * known state with the Riders helpers (login, certify, buy, operate, ready). It then opens
 * MainActivity, ScanQRCodeActivity or BatteryInfoActivity and waits with TestBackend.idleUntil
 * until the screen shows the expected text, dialog or tag. The scan-button test moves one rider
 * through states in a fixed order, and each step only makes sense after the one before it.
 * BatteryInfoActivity is always opened with the scanned code in its "result" extra, the same extra
 * the type-2 scanner hands back.
 */
package com.xml.changebattery.borrow;

import static com.xml.changebattery.Riders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.xml.changebattery.ui.main.activity.CertificationActivity;
import com.xml.changebattery.ui.main.activity.MonthCardActivity;
import com.xml.changebattery.ui.main.activity.MyMonthCardActivity;
import com.xml.changebattery.ui.main.activity.PendingBillActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The rules that borrowing rests on: the scan button's flag routing, the scanner's branches, BatteryInfoActivity's states. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BorrowRulesTest {
    /**
     * Shadow of the application: it grants and denies permissions and pops the intents that
     * screens start, so each read consumes one started activity.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        // Must run before any rider helper or screen, because they all talk to the backend it
        // starts.
        TestBackend.start();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Removes any camera frame a test left behind, so a later scanner built in this JVM starts
        // with nothing in view.
        System.clearProperty("camera.frame");
    }

    @Test
    public void scanButtonFlagsShowTheirDialogAndOpenTheScreenTheyName() throws Exception {
        // Phone numbers differ per test so each test gets a rider of its own on the shared
        // backend.
        String phone = "13800030011";
        login(phone);
        MainActivity main = openMain();
        // A logged-in but uncertified rider is sent to CertificationActivity first.
        assertScanRoutes(main, "请先完成实名认证", "去完成", CertificationActivity.class);
        certify(phone);
        // Once certified, the deposit dialog comes next, and its confirm starts no screen at all,
        // hence the null.
        assertScanRoutes(main, "请先完成缴纳押金", "我知道了", null);
        buy(phone, "PT4820", "");
        assertScanRoutes(main, "暂无生效中的月卡", "去购买", MonthCardActivity.class);
        buy(phone, null, "C4830");
        assertScanRoutes(main, "如需借电，请先激活月卡", "去激活", MyMonthCardActivity.class);
        // With a card bought but not yet active the activation dialog shows, so activateCard must
        // come before the two operations below.
        activateCard();
        operate(STATION, "1500", "");
        // The roaming operation with "3" leaves an unpaid bill, which is the last flag the scan
        // button checks.
        operate(ROAMING, "1501", "3");
        assertScanRoutes(main, "请支付完成未支付的账单", "去支付", PendingBillActivity.class);
    }

    /**
     * Clicks scan, waits until the tips dialog has a view, then checks its message and confirm
     * label. It confirms the dialog and expects it gone, then compares the next started activity
     * with the expected class. A null class means the confirm must start nothing.
     */
    private void assertScanRoutes(MainActivity main, String text, String button, Class<?> opens) throws Exception {
        main.findViewById(R.id.btn_main_scan).performClick();
        TestBackend.idleUntil(() -> tips(main) != null && tips(main).getView() != null);
        assertEquals(text, tipsText(main));
        assertEquals(button, ((TextView) tips(main).getView().findViewById(R.id.btn_tipsDialog_confirm)).getText());
        confirmTips(main);
        assertNull(tips(main));
        Intent next = app.getNextStartedActivity();
        // Both sides are mapped to class names or null, so an expected null only passes when no
        // intent was queued.
        assertEquals(opens == null ? null : opens.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @Test
    public void scannerReturnsTextForTypeTwoOrClosesOnBackAndRefusal() throws Exception {
        // With camera access and a frame showing CABINET, setup() alone decodes the code, so no
        // click is needed.
        app.grantPermissions(Manifest.permission.CAMERA);
        cameraSees(CABINET);
        ScanQRCodeActivity forCaller = Robolectric.buildActivity(ScanQRCodeActivity.class,
                scanIntent().putExtra("type", 2)).setup().get();
        // For type 2 the scanner returns result code -111 with the code in "result", finishes, and
        // opens no screen of its own.
        assertEquals(-111, shadowOf(forCaller).getResultCode());
        assertEquals(CABINET, shadowOf(forCaller).getResultIntent().getStringExtra("result"));
        assertTrue(forCaller.isFinishing());
        assertNull(app.getNextStartedActivity());

        // With no frame the scanner keeps waiting until the back view is clicked.
        System.clearProperty("camera.frame");
        ScanQRCodeActivity nothingSeen = Robolectric.buildActivity(ScanQRCodeActivity.class, scanIntent()).setup().get();
        assertFalse(nothingSeen.isFinishing());
        nothingSeen.findViewById(R.id.iv_back).performClick();
        assertTrue(nothingSeen.isFinishing());

        app.denyPermissions(Manifest.permission.CAMERA);
        // With the permission denied, the scanner is already finishing after create().
        assertTrue(Robolectric.buildActivity(ScanQRCodeActivity.class, scanIntent()).create().get().isFinishing());
    }

    private static Intent scanIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ScanQRCodeActivity.class);
    }

    /**
     * Confirming turns the button into a cancel button while the borrow polls; cancelling shows
     * the "已取消" toast and a back button. The sleep and idle after the pass let any late reply
     * land. The tag is then still "2", and the backend reports powerFlag "0", so the cancel
     * reached the server and no later poll undid it.
     */
    @Test
    public void cancelStopsPollingAndLeaves() throws Exception {
        ready("13800030012");
        BatteryInfoActivity screen = open(STATION, "确认借电");
        TextView button = screen.findViewById(R.id.btn_change_confirm);
        button.performClick();
        TestBackend.idleUntil(() -> "取消借电".contentEquals(button.getText()));
        button.performClick();
        TestBackend.idleUntil(() -> "返回".contentEquals(button.getText()));
        assertEquals("已取消", ShadowToast.getTextOfLatestToast());
        pass(6, () -> true);
        Thread.sleep(300);
        idle();
        assertEquals("2", button.getTag());
        assertEquals("0", api().checkUserInfoForBorrowPower().blockingFirst().getData().getString("powerFlag"));
        button.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedReturnFallsBackToSwapThenSwapAndReturnRunToTheEnd() throws Exception {
        ready("13800030013");
        operate(STATION, "1500", "");
        // The first order of the list is the battery the station operation handed out; the cabinet
        // must show this same number.
        String held = api().queryUserOrderList("0", "10").blockingFirst().getData().get(0).orderId;

        BatteryInfoActivity cabinet = open(CABINET, "确认换电");
        TextView button = cabinet.findViewById(R.id.btn_change_confirm);
        assertEquals(View.VISIBLE, cabinet.findViewById(R.id.ly_backbattery).getVisibility());
        assertEquals(held, text(cabinet, R.id.tvNumber_new));
        // A cabinet refuses a plain return and points to a staffed site, shown as a toast.
        cabinet.findViewById(R.id.btn_backbattery).performClick();
        TestBackend.idleUntil(() -> "如需归还电池请前往人工站点".equals(ShadowToast.getTextOfLatestToast()));
        // Queues a single 500 reply for this path, so only the next return click fails and
        // surfaces as "网络错误".
        TestBackend.backend.nextReply("BorrowPowerOrderController/userBorrowPower.do", 500, "{\"errorCode\":0,\"message\":\"服务器错误\"}");
        cabinet.findViewById(R.id.btn_backbattery).performClick();
        TestBackend.idleUntil(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        button.performClick();
        TestBackend.idleUntil(() -> "取消换电".contentEquals(button.getText()));
        // After the failed return the swap still runs: the old battery panel shows the held number
        // and the cabinet name, and the tips are hidden.
        pass(5, () -> "返回".contentEquals(button.getText()));
        assertEquals(View.VISIBLE, cabinet.findViewById(R.id.layout_oldBatteryInfo).getVisibility());
        assertEquals(View.GONE, cabinet.findViewById(R.id.tvTips).getVisibility());   // the swap is done
        assertEquals(held, text(cabinet, R.id.tvNumber_old));
        assertEquals("武林门换电柜", text(cabinet, R.id.tvBackStationName_old));

        BatteryInfoActivity station = open(STATION, "确认换电");
        TextView again = station.findViewById(R.id.btn_change_confirm);
        // At a station the same return button runs a return of its own, with a "取消还电" state,
        // ending with the station name shown and powerFlag back at "0".
        station.findViewById(R.id.btn_backbattery).performClick();
        TestBackend.idleUntil(() -> "取消还电".contentEquals(again.getText()));
        pass(5, () -> "返回".contentEquals(again.getText()));
        assertEquals(View.VISIBLE, station.findViewById(R.id.fl_BackStation).getVisibility());
        assertEquals("西湖文化广场换电站", text(station, R.id.tvBackStationName_new));
        assertEquals("0", api().checkUserInfoForBorrowPower().blockingFirst().getData().getString("powerFlag"));
    }

    @Test
    public void blockingRepliesShowTheirDialogWhichClosesTheScreen() throws Exception {
        login("13800030014");
        // A rider who is only logged in gets "无效二维码" for a string that is not a station code, and
        // the certification dialog for a real station.
        assertBlocked("NOT-A-CODE", "无效二维码");
        assertBlocked(STATION, "请先完成实名认证");
        ready("13800030015");
        // A forced reply with errorCode 100 but null data makes the screen show the reply's own
        // message, here "ok".
        TestBackend.backend.nextReply("BorrowPowerOrderController/userScanWorkerInfo.do", 200, "{\"errorCode\":100,\"message\":\"ok\",\"data\":null}");
        assertBlocked(STATION, "ok");
        assertBlocked(ROAMING, "本换电站为漫游合作站,仅提供换电服务");
        // The WK0571000003 station reports no free battery, and this dialog also closes the
        // screen.
        assertBlocked("WK0571000003", "当前站点无可用电池");
    }

    @Test
    public void leavingRightAfterConfirmStartsNoPolling() throws Exception {
        ready("13800030016");
        // Built by hand so the controller can tear the activity down right after the confirm
        // click.
        ActivityController<BatteryInfoActivity> controller = Robolectric.buildActivity(BatteryInfoActivity.class,
                new Intent().putExtra("result", STATION)).setup();
        TextView button = controller.get().findViewById(R.id.btn_change_confirm);
        TestBackend.idleUntil(() -> "确认借电".contentEquals(button.getText()));
        button.performClick();
        // Destroyed before the confirm's reply arrives.
        controller.pause().stop().destroy();
        for (int i = 0; i < 2; i++) {   // the confirm's reply, then a poll's
            Thread.sleep(300);
            idle();
        }
        // The unchanged label shows that neither the late confirm reply nor a poll touched the
        // destroyed screen.
        assertEquals("确认借电", button.getText().toString());
    }

    /**
     * Opens BatteryInfoActivity for the code, waits for the tips dialog, checks its message, and
     * confirms it. Every blocking dialog must then finish the screen.
     */
    private void assertBlocked(String code, String text) throws Exception {
        BatteryInfoActivity screen = Robolectric.buildActivity(BatteryInfoActivity.class,
                new Intent().putExtra("result", code)).setup().get();
        TestBackend.idleUntil(() -> tips(screen) != null && tips(screen).getView() != null);
        assertEquals(text, tipsText(screen));
        confirmTips(screen);
        assertTrue(screen.isFinishing());
    }

    private static BatteryInfoActivity open(String code, String button) throws Exception {
        BatteryInfoActivity screen = Robolectric.buildActivity(BatteryInfoActivity.class,
                new Intent().putExtra("result", code)).setup().get();
        // The confirm label changes only once the scan reply has been applied, so waiting for it
        // means the screen is ready to use.
        TestBackend.idleUntil(() -> button.equals(text(screen, R.id.btn_change_confirm)));
        return screen;
    }
}
