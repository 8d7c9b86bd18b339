/*
 * Tests the deposit page and the pay desk under Robolectric. depositPage opens the page with the
 * extras a scan or a station pick would give and waits for its total. tapCard toggles a month card
 * and checks the new total. pay drives a fresh desk through picking a way and paying, until an
 * expected toast appears. Totals are the chosen battery's deposit plus the chosen card's price
 * less the 10 coupon, and the desk's result is fed back to the page by hand.
 */
package com.xml.changebattery.menu;

import static com.xml.changebattery.Riders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.ui.main.activity.PayDepositActivity;
import com.xml.changebattery.ui.main.activity.PaymentDeskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The deposit page (totals, choices) and the pay desk. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    /** The deposit page as the scanner (result) or the station list (stationName, stationId) opens it. */
    private static PayDepositActivity depositPage(String result, String total) throws Exception {
        Intent intent = new Intent().putExtra("result", result)
                .putExtra("stationName", "西湖文化广场换电站").putExtra("stationId", "0571000001");
        PayDepositActivity page = Robolectric.buildActivity(PayDepositActivity.class, intent).setup().get();
        TestBackend.idleUntil(() -> text(page, R.id.tvTotalCost).equals(total));
        return page;
    }

    private static void tapCard(PayDepositActivity page, int position, String total) {
        // Tapping a card row toggles that card, and the total is updated at once.
        row((RecyclerView) page.findViewById(R.id.recycle_month_card), position).performClick();
        assertEquals(total, text(page, R.id.tvTotalCost));
    }

    /**
     * getCurrent picks the background state in effect, whose color changes once a pay way is
     * chosen.
     */
    private static int background(PaymentDeskActivity desk, int row) {
        return ((ColorDrawable) desk.findViewById(row).getBackground().getCurrent()).getColor();
    }

    /**
     * Each call builds a new desk from the intent. The wait ends only when the latest toast equals
     * toast.
     */
    private static void pay(Intent intent, int way, String toast) throws Exception {
        PaymentDeskActivity desk = Robolectric.buildActivity(PaymentDeskActivity.class, intent).setup().get();
        desk.findViewById(way).performClick();
        desk.findViewById(R.id.btn_recharge).performClick();
        TestBackend.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void payDeskAnswersItsCaller() throws Exception {
        login("13800040011");
        PayDepositActivity page = depositPage("", "共计388.0元");   // 299 deposit + 99 card - 10 coupon
        page.findViewById(R.id.btn_buyDeposit).performClick();
        ShadowActivity.IntentForResult toDesk = shadowOf(page).getNextStartedActivityForResult();
        // payType 2 marks a deposit purchase; the card shop sends 1.
        assertEquals("2", toDesk.intent.getStringExtra("payType"));

        PaymentDeskActivity desk = Robolectric.buildActivity(PaymentDeskActivity.class, toDesk.intent).setup().get();
        // The desk shows the total it was given.
        assertEquals("388.0", text(desk, R.id.money_text));
        desk.findViewById(R.id.btn_recharge).performClick();
        // Paying before choosing a way only shows a toast.
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        desk.findViewById(R.id.rl_recharge_zfb).performClick();
        assertNotEquals(background(desk, R.id.rl_recharge_wx), background(desk, R.id.rl_recharge_zfb));   // the chosen way shows
        desk.findViewById(R.id.btn_recharge).performClick();
        // Although Alipay reports a cancel, the desk finishes with ACTIVITY_RESULT_SUC and code 0.
        // The page receives that result and stays open.
        TestBackend.idleUntil(desk::isFinishing);
        assertEquals("用户取消支付", ShadowToast.getTextOfLatestToast());   // Alipay's memo: not paid
        assertEquals(PaymentDeskActivity.ACTIVITY_RESULT_SUC, shadowOf(desk).getResultCode());
        assertEquals("0", shadowOf(desk).getResultIntent().getStringExtra("code"));
        shadowOf(page).receiveResult(toDesk.intent, shadowOf(desk).getResultCode(), shadowOf(desk).getResultIntent());
        assertFalse(page.isFinishing());

        // Choosing WeChat ends with a toast asking for the WeChat app.
        pay(toDesk.intent, R.id.rl_recharge_wx, "请安装微信客户端");
        // the server refuses a card to a rider without a deposit
        pay(new Intent().putExtra("payType", "1").putExtra("cardId", "C4830"), R.id.rl_recharge_zfb, "请先缴纳押金");
        // a success reply without pay data starts no payment: its message is shown
        TestBackend.backend.nextReply("buyCardController/buyDeposit.do", 200, "{\"errorCode\":100,\"message\":\"暂无支付信息\",\"data\":null}");
        pay(toDesk.intent, R.id.rl_recharge_zfb, "暂无支付信息");
    }

    @Test
    public void depositTotalsFollowTheChoices() throws Exception {
        login("13800040012");
        // a code with a comma is JSON: that station and only that battery type
        PayDepositActivity page = depositPage("{\"powerTypeId\":\"PT7220\",\"storeId\":\"0571000002\"}", "共计638.0元");
        assertEquals("武林门换电柜", text(page, R.id.tvStation));
        assertEquals(1, ((GridView) page.findViewById(R.id.grid_battery)).getAdapter().getCount());
        assertEquals("押金：499元", text(page, R.id.cashpledge));
        assertEquals("-10", text(page, R.id.tv_discounts));
        tapCard(page, 2, "共计499.01元");   // the coupon covers the 9.9 card: 0.01 is paid for it
        tapCard(page, 2, "共计499.0元");    // the same card again drops it
        // Card 1 costs 399: 499 + 399 - 10 = 888.
        tapCard(page, 1, "共计888.0元");

        // a plain code: every type; another type comes with its own first card
        PayDepositActivity all = depositPage("0571000001", "共计388.0元");
        GridView types = all.findViewById(R.id.grid_battery);
        row((RecyclerView) all.findViewById(R.id.recycle_month_card), 0);
        // The second type is PT6020 with a 399 deposit. Its first card, C6030, costs 129, so 399 +
        // 129 - 10 = 518.
        types.getChildAt(1).findViewById(R.id.tv_card).performClick();
        assertEquals("押金：399元", text(all, R.id.cashpledge));
        assertEquals("共计518.0元", text(all, R.id.tvTotalCost));
        all.findViewById(R.id.btn_buyDeposit).performClick();
        Intent desk = shadowOf(all).getNextStartedActivityForResult().intent;
        // The desk intent carries the chosen type, the card and the total as cardCost.
        assertEquals("PT6020", desk.getStringExtra("batteryId"));
        assertEquals("C6030", desk.getStringExtra("cardId"));
        assertEquals("518.0", desk.getStringExtra("cardCost"));

        // the first type has no card array: it is still chosen; coming back to it drops the card
        TestBackend.backend.nextReply("buyCardController/queryDepositAndCard.do", 200, "{\"errorCode\":100,\"message\":\"ok\","
                + "\"data\":{\"storeName\":\"武林门换电柜\",\"couponCost\":\"10\",\"powerTypeList\":["
                + "{\"powerSpecName\":\"48V20Ah\",\"powerDepositCost\":\"299\",\"powerTypeId\":\"PT4820\"},"
                + "{\"powerSpecName\":\"60V20Ah\",\"powerDepositCost\":\"399\",\"powerTypeId\":\"PT6020\"}],"
                + "\"PT6020\":[{\"cardId\":\"C6030\",\"cardName\":\"60V月卡\",\"cardCost\":\"129\"}]}}");
        // The first type has no cards, so the total is the bare 299 deposit with no coupon taken
        // off.
        PayDepositActivity bare = depositPage("0571000002", "共计299.0元");
        assertEquals("押金：299元", text(bare, R.id.cashpledge));
        bare.findViewById(R.id.btn_buyDeposit).performClick();
        assertEquals("PT4820", shadowOf(bare).getNextStartedActivityForResult().intent.getStringExtra("batteryId"));
        types = bare.findViewById(R.id.grid_battery);
        // Switching to PT6020 adds its card, giving 518. Switching back to PT4820 drops the card,
        // giving 299 again.
        types.getAdapter().getView(1, null, types).findViewById(R.id.tv_card).performClick();
        assertEquals("共计518.0元", text(bare, R.id.tvTotalCost));
        types.getAdapter().getView(0, null, types).findViewById(R.id.tv_card).performClick();
        assertEquals("共计299.0元", text(bare, R.id.tvTotalCost));
        bare.findViewById(R.id.btn_buyDeposit).performClick();
        // With no card chosen, cardId is sent as an empty string.
        assertEquals("", shadowOf(bare).getNextStartedActivityForResult().intent.getStringExtra("cardId"));
    }
}
