/*
 * Exercises the home screen's menu drawer under Robolectric. openDrawer checks the masked phone
 * before the server replies, opens the drawer, waits for the menu reply and drains the intents
 * started so far, so each test sees only what its own taps start. Tests check the account texts
 * for different rider states, the screen each entry starts, the deposit refund and a refund the
 * server refuses. They also cover paying a deposit by scanning a code or by picking a city and
 * station. Dialogs are looked up by tag in the menu fragment's child fragment manager after
 * idling.
 */
package com.xml.changebattery.menu;

import static com.xml.changebattery.Riders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.ui.main.ChoosePowerStationActivity;
import com.xml.changebattery.ui.main.MainActivity;
import com.xml.changebattery.ui.main.ScanQRCodeActivity;
import com.xml.changebattery.ui.main.activity.BorrowedRecordActivity;
import com.xml.changebattery.ui.main.activity.CertificationActivity;
import com.xml.changebattery.ui.main.activity.ChoiceCityActivity;
import com.xml.changebattery.ui.main.activity.ElectronicCouponActivity;
import com.xml.changebattery.ui.main.activity.GeneralWebViewActivity;
import com.xml.changebattery.ui.main.activity.MonthCardActivity;
import com.xml.changebattery.ui.main.activity.MyMonthCardActivity;
import com.xml.changebattery.ui.main.activity.PayDepositActivity;
import com.xml.changebattery.ui.main.activity.PendingBillActivity;
import com.xml.changebattery.ui.main.activity.RefundAccountActivity;
import com.xml.changebattery.ui.main.activity.SettingActivity;
import com.xml.changebattery.ui.main.activity.TransactionDetailActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The menu drawer, the deposit refund and paying a deposit, each started from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The test application, fetched anew in setUp. Started intents are read from it, and
     * permissions are granted through it.
     */
    private Application app;

    @Rule
    public final TestRule noCrash = noCrashInReplies();

    @Before
    public void setUp() {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Home screen of a logged-in rider, drawer opened with the menu button, menu loaded. */
    private MainActivity openDrawer(String phone) throws Exception {
        bindLocation();
        // Only create runs at first, so the text below is the stored phone. The masking keeps the
        // first three digits, puts four stars, then keeps everything from index 7, which is the
        // last four of an eleven-digit number.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).create();
        // the stored phone, masked, before the server's reply replaces it
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(home.get(), R.id.txt_menu_phone));
        // These are the remaining steps setup would run, split off so the pre-reply check above
        // could happen first.
        MainActivity main = home.start().postCreate(null).resume().visible().get();
        main.findViewById(R.id.btn_mine).performClick();
        // A coupon count ending in the count unit marks the menu reply as applied.
        TestBackend.idleUntil(() -> text(main, R.id.tv_coupon).endsWith("张"));
        // Discards every intent started so far, so the next getNextStartedActivity belongs to the
        // test's own tap.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        return main;
    }

    /**
     * The drawer's menu fragment. Its child fragment manager owns the dialogs the drawer shows.
     */
    private static Fragment menu(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
    }

    /**
     * Idles first so a dialog shown by a tap is attached. findFragmentByTag gives null when no
     * dialog with that tag is present.
     */
    private static DialogFragment dialog(MainActivity main, String tag) {
        idle();
        return (DialogFragment) menu(main).getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns the intent the tap started, checked by started to be for the class opens.
     */
    private Intent click(MainActivity main, int id, Class<? extends android.app.Activity> opens) {
        main.findViewById(id).performClick();
        return started(opens);
    }

    @Test
    public void drawerShowsAccountAndOpensEveryEntry() throws Exception {
        login("13800040001");
        MainActivity main = openDrawer("13800040001");
        // A rider who has only logged in: two coupons, no certification, no deposit, no bill badge
        // and no card, so the card button offers to buy.
        assertEquals("2张", text(main, R.id.tv_coupon));
        assertEquals("138****0001", text(main, R.id.txt_menu_phone));
        assertEquals("实名认证未提交审核", text(main, R.id.tv_attestation));
        assertEquals("交押金", text(main, R.id.btn_to_cash_pledge));
        assertEquals(View.GONE, main.findViewById(R.id.num_bill).getVisibility());
        assertEquals("暂无月卡", text(main, R.id.tv_monthcard));
        assertEquals("购买", text(main, R.id.btn_more));

        // Each entry is tapped in turn, and each must start its own screen.
        click(main, R.id.btn_bill, PendingBillActivity.class);
        click(main, R.id.btn_coupon, ElectronicCouponActivity.class);
        click(main, R.id.btn_TransactionDetail, TransactionDetailActivity.class);
        click(main, R.id.btn_BorrowedRecord, BorrowedRecordActivity.class);
        click(main, R.id.btnSetPage, SettingActivity.class);
        click(main, R.id.btn_mymonthcard, MyMonthCardActivity.class);
        click(main, R.id.rl_certificationActivity, CertificationActivity.class);
        // The notice entry opens the web view with the notice page URL and its title as extras.
        Intent notice = click(main, R.id.rel_notice, GeneralWebViewActivity.class);
        assertTrue(notice.getStringExtra("url").endsWith("/rule/inform.html"));
        assertEquals("借电须知", notice.getStringExtra("title"));

        // Without a deposit the card entry starts nothing and only shows a toast asking for the
        // deposit.
        main.findViewById(R.id.btn_monthcard).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("请先交纳押金", ShadowToast.getTextOfLatestToast());

        // The QQ entry shows a tips dialog. Confirming dismisses it, so the tag lookup afterwards
        // finds nothing.
        main.findViewById(R.id.btn_qq).performClick();
        DialogFragment qq = dialog(main, "TipsDialog");
        assertTrue(text(qq.getView(), R.id.txt_tipsDialog_content).startsWith("客服QQ"));
        qq.getView().findViewById(R.id.btn_tipsDialog_confirm).performClick();
        assertNull(dialog(main, "TipsDialog"));
    }

    /** The menu's reply lands after the home screen is gone: nothing left to fill, no crash. */
    @Test
    public void menuReplyAfterTheScreenIsGone() throws Exception {
        login("13800040005");
        bindLocation();
        // The advert query answers with an empty list.
        TestBackend.backend.nextReply("advertController/queryAdvertInfo.do", 200, "{\"errorCode\":100,\"data\":[]}");
        // The whole lifecycle, from setup through destroy, runs while the backend's lock is held,
        // so no reply can be handled by a live screen.
        synchronized (TestBackend.backend) {   // the stand-in answers once the screen is gone
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        long gone = System.currentTimeMillis();
        // Idles the main looper for over a second so the late replies are delivered. A crash while
        // handling them is what the noCrash rule watches for.
        TestBackend.idleUntil(() -> System.currentTimeMillis() - gone > 1000);
    }

    @Test
    public void refundDepositFromMenu() throws Exception {
        login("13800040002");
        // A PT4820 deposit of 299 is bought with no card.
        buy("13800040002", "PT4820", "");
        MainActivity main = openDrawer("13800040002");
        assertEquals("押金299元", text(main, R.id.tv_cash_pledge));
        main.findViewById(R.id.btn_to_cash_pledge).performClick();
        // The refund button first warns that month cards are cleared. Confirming starts the refund
        // screen in deposit mode, flag 1.
        DialogFragment warning = dialog(main, "tipsDialog");
        assertEquals("退押金之后月卡将被清空", text(warning.getView(), R.id.txt_tipsDialog_content));
        warning.getView().findViewById(R.id.btn_tipsDialog_confirm).performClick();
        Intent[] next = new Intent[1];
        TestBackend.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(RefundAccountActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(1, next[0].getIntExtra("flag", 0));

        RefundAccountActivity refund = Robolectric.buildActivity(RefundAccountActivity.class, next[0]).setup().get();
        assertEquals("299", text(refund, R.id.tvMoney));
        assertEquals("押金将在3-7个工作日内退回原账户，退押金后月卡将被清空", text(refund, R.id.tips));
        // An empty account form is refused with a toast, and the screen stays open.
        refund.findViewById(R.id.btnReturnCard).performClick();
        TestBackend.idleUntil(() -> "请填写完整的退款账户信息".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refund.isFinishing());
        ((TextView) refund.findViewById(R.id.editName)).setText("王五");
        ((TextView) refund.findViewById(R.id.editCardNum)).setText("6222021234567890123");
        ((TextView) refund.findViewById(R.id.editBankName)).setText("工商银行");
        // With the form filled in, the request goes through, the screen finishes, and the menu's
        // depositFlag then reads 2.
        refund.findViewById(R.id.btnReturnCard).performClick();
        TestBackend.idleUntil(refund::isFinishing);
        assertEquals("2", api().queryUserMineMenu().blockingFirst().getData().getString("depositFlag")); // refunding
    }

    /** A rider with an active card, a battery and an unpaid bill: the menu's other branches. */
    @Test
    public void menuOfARidingRider() throws Exception {
        riding("13800040003");
        MainActivity main = openDrawer("13800040003");
        assertEquals("实名认证审核通过", text(main, R.id.tv_attestation));
        // One unpaid bill shows the badge with the count 1.
        assertEquals(View.VISIBLE, main.findViewById(R.id.num_bill).getVisibility());
        assertEquals("1", text(main, R.id.num_bill));
        assertTrue(text(main, R.id.tv_monthcard).startsWith("48V月卡 有效期至"));
        assertEquals("续卡", text(main, R.id.btn_more));
        assertEquals("退押金", text(main, R.id.btn_to_cash_pledge));
        // With a deposit paid, the card entry opens the shop instead of showing a toast.
        click(main, R.id.btn_monthcard, MonthCardActivity.class);

        // the server refuses the refund while a battery is out: its message, no refund screen
        main.findViewById(R.id.btn_to_cash_pledge).performClick();
        // Confirms the warning. The server's refusal comes back in a tipsDialog, so the wait
        // checks both that a dialog is present and what its text says.
        dialog(main, "tipsDialog").getView().findViewById(R.id.btn_tipsDialog_confirm).performClick();
        TestBackend.idleUntil(() -> dialog(main, "tipsDialog") != null
                && text(dialog(main, "tipsDialog").getView(), R.id.txt_tipsDialog_content).equals("请先归还电池后再退押金"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void payDepositFromMenuByScanOrByStation() throws Exception {
        login("13800040004");
        MainActivity main = openDrawer("13800040004");
        // Without a deposit the button offers two ways in a dialog: scan a code or choose a
        // station.
        main.findViewById(R.id.btn_to_cash_pledge).performClick();
        dialog(main, "ChoosePayCashPledgeDialog").getView().findViewById(R.id.btn_payCashPledge_scan).performClick();
        Intent scan = started(ScanQRCodeActivity.class);
        // The default of true makes a missing extra fail too; false marks a deposit scan, not a
        // cabinet scan.
        assertFalse(scan.getBooleanExtra("isScanCabinet", true));
        // The camera permission is granted and the code to read is set before the scanner is
        // built, so setup alone scans and moves on.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        cameraSees("0571000002");
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, scan).setup().get();
        // The scanner hands the raw code to the deposit page as result and finishes.
        Intent byCode = started(PayDepositActivity.class);
        assertEquals("0571000002", byCode.getStringExtra("result"));
        assertTrue(scanner.isFinishing());
        PayDepositActivity paged = Robolectric.buildActivity(PayDepositActivity.class, byCode).setup().get();
        // The page resolves the scanned code to its station name through the backend.
        TestBackend.idleUntil(() -> text(paged, R.id.tvStation).equals("武林门换电柜"));

        main.findViewById(R.id.btn_to_cash_pledge).performClick();
        // The station route: pick a city through a for-result screen, then pick a store.
        dialog(main, "ChoosePayCashPledgeDialog").getView().findViewById(R.id.btn_payCashPledge_choose).performClick();
        ChoosePowerStationActivity choose = Robolectric.buildActivity(ChoosePowerStationActivity.class,
                started(ChoosePowerStationActivity.class)).setup().get();
        choose.findViewById(R.id.city).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(choose).getNextStartedActivityForResult();
        ChoiceCityActivity cities = Robolectric.buildActivity(ChoiceCityActivity.class, pick.intent).setup().get();
        GridView grid = cities.findViewById(R.id.grid_city);
        TestBackend.idleUntil(() -> grid.getAdapter() != null);
        // Picking position 0 with a null view makes the city screen set its result and finish.
        grid.performItemClick(null, 0, 0);
        assertTrue(cities.isFinishing());
        // The two activities were built separately, so the city screen's result is handed to the
        // chooser by hand.
        shadowOf(choose).receiveResult(pick.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        assertEquals("杭州市", text(choose, R.id.city));
        RecyclerView list = choose.findViewById(R.id.list_shop);
        // Two shop groups load; row 1 holds the store used below.
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        View own = row(list, 1);
        assertEquals("小毛驴公司", text(own, R.id.tv_company));
        GridView stores = own.findViewById(R.id.gridview);
        stores.performItemClick(null, 0, 0);
        // A freshly built item view shows the first store selected, so the selection lives in the
        // adapter's data, not only on the tapped view.
        assertTrue(stores.getAdapter().getView(0, null, stores).findViewById(R.id.textView).isSelected());
        assertEquals("西湖文化广场换电站", text(choose, R.id.tv_station));
        // The chosen station's text turns blue.
        assertEquals(choose.getResources().getColor(R.color.blue), ((TextView) choose.findViewById(R.id.tv_station)).getCurrentTextColor());
        // Confirming passes the chosen station's name and id to the deposit page.
        choose.findViewById(R.id.btn_sure).performClick();
        Intent byStation = started(PayDepositActivity.class);
        assertEquals("西湖文化广场换电站", byStation.getStringExtra("stationName"));
        assertEquals("0571000001", byStation.getStringExtra("stationId"));
    }
}
