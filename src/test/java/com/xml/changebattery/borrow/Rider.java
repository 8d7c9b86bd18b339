package com.xml.changebattery.borrow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.http.BatteryApi;
import com.xml.changebattery.http.BatteryService;
import com.xml.changebattery.service.LocationService;
import com.xml.changebattery.ui.main.MainActivity;
import com.xml.changebattery.ui.pop.TipsDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

/** Test-side set-up for the borrow tests: riders brought to a state through the app's own endpoints. */
final class Rider {
    static final String STATION = "WK0571000001";   // staffed station, may take returns
    static final String CABINET = "WK0571000002";   // cabinet station: no returns
    static final String ROAMING = "WK0571000004";   // roaming partner, 3 yuan a swap

    private Rider() {
    }

    static void login(String phone) throws Exception {
        TestBackend.loginAs(RuntimeEnvironment.getApplication(), phone);
    }

    /** Certified by staff at a station (a valid ID number made from the phone). */
    static void certify(String phone) {
        String base = "33010619900101" + phone.substring(phone.length() - 3);
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (base.charAt(i) - '0') * w[i];
        Object data = api().operationUserRealName("1", "", base + "10X98765432".charAt(sum % 11), "张三",
                "0571", "杭州市", "0", "下城区", "", "", "", "1号").blockingFirst().getData();
        api().applyUserRealName(STATION, (String) ((Map<?, ?>) data).get("realNameId")).blockingFirst();
    }

    /** Deposit (with a month card when cardId is not empty), paid by the test alone. */
    static void payDeposit(String phone, String cardId) {
        api().buyDeposit("PT4820", cardId, "0571000001", "2104").blockingFirst();
        TestBackend.backend.markPaid(TestBackend.backend.lastPaymentId(phone));
    }

    static void activateCard() {
        api().cardActive(api().queryMyCardList("0", "10").blockingFirst().getData().get(0).cardId).blockingFirst();
    }

    /** Logged in, certified, deposit and an active card: free to borrow. */
    static void ready(String phone) throws Exception {
        login(phone);
        certify(phone);
        payDeposit(phone, "C4830");
        activateCard();
    }

    /** Runs a borrow / swap at a cabinet through to its end (the cabinet side finishes on the second poll). */
    static void operate(String worker, String opeFlag, String roamCost) {
        api().userBorrowPower(worker, opeFlag, roamCost).blockingFirst();
        api().userScanWorkerInfo(worker).blockingFirst();
        api().userScanWorkerInfo(worker).blockingFirst();
    }

    /** The map screen, with the location service bound as the host would bind it. */
    static MainActivity openMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                Robolectric.buildService(LocationService.class).create().get().onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        return main;
    }

    static BatteryService api() {
        return BatteryApi.instance();
    }

    /** Lets the main looper's clock run on, then waits for the replies that land. */
    static void pass(int seconds, java.util.function.BooleanSupplier until) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        TestBackend.idleUntil(until);
    }

    /** Points the scanner's camera at a QR picture of this text. */
    static void cameraSees(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] px = new int[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) px[y * 240 + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        File f = File.createTempFile("frame", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.frame", f.getPath());
    }

    static TipsDialog tips(FragmentActivity a) {
        return (TipsDialog) a.getSupportFragmentManager().findFragmentByTag("TipsDialog");
    }

    static String tipsText(FragmentActivity a) {
        return ((TextView) tips(a).getView().findViewById(R.id.txt_tipsDialog_content)).getText().toString();
    }

    static void confirmTips(FragmentActivity a) {
        tips(a).getView().findViewById(R.id.btn_tipsDialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
