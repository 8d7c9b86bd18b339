package com.xml.changebattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xml.changebattery.http.BatteryApi;
import com.xml.changebattery.http.BatteryService;
import com.xml.changebattery.service.LocationService;
import com.xml.changebattery.ui.main.MainActivity;
import com.xml.changebattery.ui.pop.TipsDialog;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;

/** Test-side set-up shared by the tests: riders brought to a state through the app's own endpoints, screen helpers. */
public final class Riders {
    public static final String STATION = "WK0571000001";   // staffed station, may take returns
    public static final String CABINET = "WK0571000002";   // cabinet station: no returns
    public static final String ROAMING = "WK0571000004";   // roaming partner, 3 yuan a swap

    private Riders() {
    }

    /** Fails a test in which a reply's callback throws: RxJava hands that to its error hook; on a phone it stops the app. */
    public static TestRule noCrashInReplies() {
        return new ExternalResource() {
            private Throwable crash;

            @Override
            protected void before() {
                RxJavaPlugins.setErrorHandler(e -> crash = e);
            }

            @Override
            protected void after() {
                RxJavaPlugins.setErrorHandler(null);
                assertNull(crash);
            }
        };
    }

    public static BatteryService api() {
        return BatteryApi.instance();
    }

    public static void login(String phone) throws Exception {
        TestBackend.loginAs(RuntimeEnvironment.getApplication(), phone);
    }

    /** An 18-character ID number for the birth date (the staff review reads the age from it). */
    public static String idNumber(LocalDate birth, int n) {
        return "330106" + birth.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%03d", n) + "0";
    }

    /** Submits a real-name record through the API; answers its realNameId. */
    public static String submitRealName(String idNumber) {
        Object data = api().operationUserRealName("1", "", idNumber, "王五", "320500", "苏州市",
                "", "姑苏区", "", "", "", "").blockingFirst().getData();
        return String.valueOf(((Map<?, ?>) data).get("realNameId"));
    }

    /** Certified by staff at STATION, with an adult's ID number made from the phone's last six digits. */
    public static void certify(String phone) {
        int n = Integer.parseInt(phone.substring(5));
        String id = idNumber(LocalDate.of(1990, 1, 1).plusDays(n / 1000), n % 1000);
        api().applyUserRealName(STATION, submitRealName(id)).blockingFirst();
    }

    /** Buys a deposit (with a card when cardId is not empty) or, with type null, a card; the test confirms the payment. */
    public static void buy(String phone, String type, String cardId) {
        if (type == null) {
            api().buyCard(cardId, "2104").blockingFirst();
        } else {
            api().buyDeposit(type, cardId, "0571000001", "2104").blockingFirst();
        }
        TestBackend.backend.markPaid(TestBackend.backend.lastPaymentId(phone));
    }

    /** Signed in, deposit and a 48V month card bought and paid (the best coupon goes on the card). */
    public static void paid(String phone) throws Exception {
        login(phone);
        buy(phone, "PT4820", "C4830");
    }

    public static void activateCard() {
        api().cardActive(api().queryMyCardList("1", "10").blockingFirst().getData().get(0).cardId).blockingFirst();
    }

    /** paid(), certified and the card activated: free to borrow. */
    public static void ready(String phone) throws Exception {
        paid(phone);
        certify(phone);
        activateCard();
    }

    /** ready(), a battery borrowed at STATION, then swapped at ROAMING (a 3 yuan bill). */
    public static void riding(String phone) throws Exception {
        ready(phone);
        operate(STATION, "1500", "0");
        operate(ROAMING, "1501", "3");
    }

    /** Runs a borrow / swap / return at a cabinet through to its end (the cabinet side finishes on the second poll). */
    public static void operate(String worker, String opeFlag, String roamCost) {
        api().userBorrowPower(worker, opeFlag, roamCost).blockingFirst();
        api().userScanWorkerInfo(worker).blockingFirst();
        api().userScanWorkerInfo(worker).blockingFirst();
    }

    /** Signs in n new riders who each give their 10 yuan coupon to phone, then signs phone in. */
    public static void withGifts(String phone, int n) throws Exception {
        login(phone);
        for (int i = 1; i <= n; i++) {
            login(phone.substring(0, 9) + (90 + i));
            String couponId = api().queryUserCouponList("1", "10").blockingFirst().getData().get(0).couponId;
            api().transCoupon(couponId, phone).blockingFirst();
        }
        login(phone);
    }

    /** Binds LocationService as the host would bind it. */
    public static ServiceController<LocationService> bindLocation() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.get().onBind(new Intent()));
        return service;
    }

    /** The map screen, with the location service bound. */
    public static MainActivity openMain() {
        bindLocation();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        return main;
    }

    /** Lets the main looper's clock run on, then waits for the replies that land. */
    public static void pass(int seconds, BooleanSupplier until) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        TestBackend.idleUntil(until);
    }

    /** Points the scanner's camera at a QR picture of this text. */
    public static void cameraSees(String text) throws Exception {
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

    public static TipsDialog tips(FragmentActivity a) {
        return (TipsDialog) a.getSupportFragmentManager().findFragmentByTag("TipsDialog");
    }

    /** The TipsDialog's text, "" while none is shown. */
    public static String tipsText(FragmentActivity a) {
        TipsDialog d = tips(a);
        return d == null || d.getView() == null ? "" : text(d.getView(), R.id.txt_tipsDialog_content);
    }

    public static void confirmTips(FragmentActivity a) {
        tips(a).getView().findViewById(R.id.btn_tipsDialog_confirm).performClick();
        idle();
    }

    /** The next activity started anywhere, checked to be of this class. */
    public static Intent started(Class<? extends Activity> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the screen out as a phone would and answers the list's row. */
    public static View row(RecyclerView list, int position) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
