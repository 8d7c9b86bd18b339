package com.xml.changebattery.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.http.BatteryApi;
import com.xml.changebattery.http.BatteryService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Test-side set-up for the menu, deposit and card tests: riders brought to a state through the endpoints. */
final class Account {
    private Account() {
    }

    static BatteryService api() {
        return BatteryApi.instance();
    }

    static void login(String phone) throws Exception {
        TestBackend.loginAs(RuntimeEnvironment.getApplication(), phone);
    }

    /** Buys a deposit (with a card when cardId is not empty) or, with type null, a card; the test confirms the payment. */
    static void buy(String phone, String type, String cardId) {
        if (type == null) {
            api().buyCard(cardId, "2104").blockingFirst();
        } else {
            api().buyDeposit(type, cardId, "0571000001", "2104").blockingFirst();
        }
        TestBackend.backend.markPaid(TestBackend.backend.lastPaymentId(phone));
    }

    /** Certified, deposit with an active 48V card, a battery borrowed, then swapped at a roaming cabinet (a 3 yuan bill). */
    static void riding(String phone) {
        String base = "33010619900101" + phone.substring(8);
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (base.charAt(i) - '0') * w[i];
        Object cert = api().operationUserRealName("1", "", base + "10X98765432".charAt(sum % 11), "李四",
                "0571", "杭州市", "0", "下城区", "", "", "", "1号").blockingFirst().getData();
        api().applyUserRealName("WK0571000001", (String) ((Map<?, ?>) cert).get("realNameId")).blockingFirst();
        buy(phone, "PT4820", "C4830");
        api().cardActive(api().queryMyCardList("1", "10").blockingFirst().getData().get(0).cardId).blockingFirst();
        operate("WK0571000001", "1500", "0");
        operate("WK0571000004", "1501", "3");
    }

    private static void operate(String worker, String opeFlag, String roamCost) {
        api().userBorrowPower(worker, opeFlag, roamCost).blockingFirst();
        api().userScanWorkerInfo(worker).blockingFirst();
        api().userScanWorkerInfo(worker).blockingFirst();
    }

    /** The next activity started anywhere, checked to be of this class. */
    static Intent started(Class<? extends Activity> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the screen out as a phone would and answers the list's row. */
    static View row(RecyclerView list, int position) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Points the scanner's camera at a QR picture of this text. */
    static void cameraSees(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] px = new int[240 * 240];
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 240, i / 240) ? 0xFF000000 : 0xFFFFFFFF;
        File f = File.createTempFile("frame", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.frame", f.getPath());
    }
}
