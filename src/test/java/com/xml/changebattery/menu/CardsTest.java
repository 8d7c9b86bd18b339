/*
 * Drives the month-card screens under Robolectric against the local TestBackend. Each test logs a
 * rider in and seeds purchases through the backend or the API. It then builds the shop, card bag,
 * detail, pay desk and refund screens in turn, handing each one the intent the previous screen
 * started. Row states are checked through the drawable resource ids their backgrounds were created
 * from, so no pixels are compared. idleUntil waits out each asynchronous reply before the next
 * check.
 */
package com.xml.changebattery.menu;

import static com.xml.changebattery.Riders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.ui.main.activity.MonthCardActivity;
import com.xml.changebattery.ui.main.activity.MonthCardDetalActivity;
import com.xml.changebattery.ui.main.activity.MyMonthCardActivity;
import com.xml.changebattery.ui.main.activity.PaymentDeskActivity;
import com.xml.changebattery.ui.main.activity.RefundAccountActivity;
import com.xml.changebattery.ui.pop.TipsDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Month cards: the card shop, the card bag, a card's detail and its refund. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Rule
    public final TestRule noCrash = noCrashInReplies();

    @Before
    public void setUp() {
        // Started before every test, so each test's requests and the helpers' waits run against
        // this backend.
        TestBackend.start();
    }

    /**
     * Reads the resource id the row's status icon background was created from, so the
     * not-yet-active, active and expired icons can be told apart by id.
     */
    private static int icon(View row) {
        return shadowOf(row.findViewById(R.id.img_status).getBackground()).getCreatedFromResId();
    }

    /**
     * Same idea for the card background, which tells the selected, normal and plain card looks
     * apart.
     */
    private static int card(View row) {
        return shadowOf(row.findViewById(R.id.bg).getBackground()).getCreatedFromResId();
    }

    /**
     * Returns once the adapter holds exactly rows items, so callers can index rows 0 to rows-1
     * directly.
     */
    private static RecyclerView cardBag(int rows) throws Exception {
        MyMonthCardActivity bag = Robolectric.buildActivity(MyMonthCardActivity.class).setup().get();
        RecyclerView list = bag.findViewById(R.id.monthcard);
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    /**
     * Builds the detail screen from the intent the button tap started, and returns only after the
     * loaded status text equals status.
     */
    private static MonthCardDetalActivity detail(View row, String status) throws Exception {
        row.findViewById(R.id.btn_detal).performClick();
        MonthCardDetalActivity d = Robolectric.buildActivity(MonthCardDetalActivity.class,
                started(MonthCardDetalActivity.class)).setup().get();
        TestBackend.idleUntil(() -> text(d, R.id.mouthCardActive).equals(status));
        return d;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text metrics for the card page's note
    public void buyActivateAndRefundACard() throws Exception {
        String phone = "13800040021";
        login(phone);
        // This rider gets a PT7220 deposit and no card, so the shop offers cards for that battery
        // type.
        buy(phone, "PT7220", "");
        MonthCardActivity shop = Robolectric.buildActivity(MonthCardActivity.class).setup().get();
        TestBackend.idleUntil(() -> text(shop, R.id.tvCardPay).equals("总计139.0元"));   // 149 less the 10 coupon
        assertEquals(View.GONE, shop.findViewById(R.id.tvTips).getVisibility());
        assertEquals("-10", text(shop, R.id.tv_discounts));
        ViewPager pager = shop.findViewById(R.id.upgradeviewpage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame lays the pages out
        TextView note = pager.getChildAt(0).findViewById(R.id.mouthCardTips);   // the card's note shows whole
        // A laid-out text height no larger than the view height means the note is not clipped.
        assertTrue(note.getLayout().getHeight() <= note.getHeight());
        // Page 1 shows the tips line, which stayed hidden on page 0. The total there is 389.0,
        // which is 399 less the coupon.
        pager.setCurrentItem(1);
        assertEquals("总计389.0元", text(shop, R.id.tvCardPay));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.tvTips).getVisibility());
        pager.setCurrentItem(2);
        assertEquals("总计0.01元", text(shop, R.id.tvCardPay));   // the coupon covers the 9.9 card
        assertTrue(text(shop, R.id.tv_days).startsWith("7天"));
        pager.setCurrentItem(0);
        // Back on page 0, the buy button sends payType 1, the card mode, with that page's card id.
        shop.findViewById(R.id.btn_buyCard).performClick();
        Intent pay = started(PaymentDeskActivity.class);
        assertEquals("1", pay.getStringExtra("payType"));
        assertEquals("C7230", pay.getStringExtra("cardId"));
        PaymentDeskActivity desk = Robolectric.buildActivity(PaymentDeskActivity.class, pay).setup().get();
        desk.findViewById(R.id.rl_recharge_zfb).performClick();
        desk.findViewById(R.id.btn_recharge).performClick();
        // The desk finishes after the Alipay request. The card counts as paid only once the
        // backend marks the payment.
        TestBackend.idleUntil(desk::isFinishing);
        TestBackend.backend.markPaid(TestBackend.backend.lastPaymentId(phone));   // the payment side confirms

        shop.findViewById(R.id.btn_myMonthCard).performClick();
        // The controller is kept so the bag can be paused and resumed after the refund.
        ActivityController<MyMonthCardActivity> bagScreen = Robolectric.buildActivity(MyMonthCardActivity.class,
                started(MyMonthCardActivity.class)).setup();
        MyMonthCardActivity bag = bagScreen.get();
        ViewGroup tabs = bag.findViewById(R.id.commontab);
        // Tab 1 shows the recharge-card fragment and hides the borrow-card one. idle lets the
        // fragment transaction run before the check.
        tabs.getChildAt(1).performClick();
        idle();
        assertTrue(bag.getBorrowElectricCardFragment().isHidden());
        assertFalse(bag.getRechargeElectricCardFragment().isHidden());
        View recharge = bag.getRechargeElectricCardFragment().getView();   // no recharge cards: only the empty text
        assertEquals(0, ((RecyclerView) recharge.findViewById(R.id.rv_rechargeCard_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.txt_rechargeCard_empty).getVisibility());
        tabs.getChildAt(0).performClick();
        idle();
        assertFalse(bag.getBorrowElectricCardFragment().isHidden());
        RecyclerView list = bag.findViewById(R.id.monthcard);
        // The single bought card appears as a 72V card with the selected background and the
        // not-yet-active icon.
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        View row = row(list, 0);
        assertEquals("72V月卡", text(row, R.id.mouthCardName));
        assertEquals(R.drawable.cardbag_bg_sel, card(row));
        assertEquals(R.drawable.icon_weishengxiao, icon(row));
        row.findViewById(R.id.btn_activate).performClick();
        // From here on each check re-reads row 0 from the list instead of using the view captured
        // before the tap.
        TestBackend.idleUntil(() -> row(list, 0).findViewById(R.id.btn_activate).getVisibility() == View.GONE);
        assertEquals(R.drawable.icon_shengxiao, icon(row(list, 0)));
        assertTrue(text(row(list, 0), R.id.mouthCardTime).startsWith("有效期至"));

        // The activated card's detail shows 149 and 30 days. Its back button starts the refund
        // here.
        MonthCardDetalActivity d = detail(row(list, 0), "已激活");
        assertEquals("149元", text(d, R.id.mouthCardCost));
        assertEquals("30天", text(d, R.id.mouthCardDay));
        d.findViewById(R.id.btnBack).performClick();
        Intent[] next = new Intent[1];
        // The started intent is stored in an array because the lambda can only write through an
        // effectively final holder.
        TestBackend.idleUntil(() -> (next[0] = shadowOf(d.getApplication()).getNextStartedActivity()) != null);
        assertEquals(RefundAccountActivity.class.getName(), next[0].getComponent().getClassName());
        // flag 2 is the card-refund mode; MenuTest's deposit refund gets flag 1.
        assertEquals(2, next[0].getIntExtra("flag", 0));
        RefundAccountActivity refund = Robolectric.buildActivity(RefundAccountActivity.class, next[0]).setup().get();
        assertEquals("退月卡", text(refund, R.id.btnReturnCard));
        // The amount shown is the refundCost extra the detail screen passed along.
        assertEquals(next[0].getStringExtra("refundCost"), text(refund, R.id.tvMoney));
        ((TextView) refund.findViewById(R.id.editName)).setText("赵六");
        ((TextView) refund.findViewById(R.id.editCardNum)).setText("6222021234567890");
        ((TextView) refund.findViewById(R.id.editBankName)).setText("建设银行");
        refund.findViewById(R.id.btnReturnCard).performClick();
        TestBackend.idleUntil(refund::isFinishing);
        bagScreen.pause().resume();   // back in the card bag: the refunding card's row has no validity date
        // Waits for the reloaded row to show the expired icon.
        TestBackend.idleUntil(() -> icon(row(list, 0)) == R.drawable.icon_shixiao);
        assertEquals("", text(row(list, 0), R.id.mouthCardTime));
    }

    /** A shop without cards; the card bag recreated (a rotation) keeps just its two restored tabs. */
    @Test
    public void emptyShopAndRecreatedBag() throws Exception {
        login("13800040023");
        // The next queryCardInfo reply has a coupon but an empty card list. The shop must still
        // show the -10 discount with no page to select.
        TestBackend.backend.nextReply("buyCardController/queryCardInfo.do", 200,
                "{\"errorCode\":100,\"message\":\"ok\",\"data\":{\"couponCost\":\"10\",\"cardList\":[]}}");
        MonthCardActivity shop = Robolectric.buildActivity(MonthCardActivity.class).setup().get();
        TestBackend.idleUntil(() -> text(shop, R.id.tv_discounts).equals("-10"));
        // recreate destroys and rebuilds the activity as on rotation. Only two fragments
        // afterwards means no extra tab fragments were added beside the restored ones.
        MyMonthCardActivity bag = Robolectric.buildActivity(MyMonthCardActivity.class).setup().recreate().get();
        assertEquals(2, bag.getSupportFragmentManager().getFragments().size());
    }

    /** A refunding card and a card without refunds: list states, detail texts, refused refund. */
    @Test
    public void cardStatesAndRefusedRefund() throws Exception {
        String phone = "13800040022";
        login(phone);
        // First purchase: a PT7220 deposit with card C7230.
        buy(phone, "PT7220", "C7230");
        // The id of the rider's first card is read from the API, and its refund is requested
        // directly, so the UI finds it already refunding.
        String first = api().queryMyCardList("1", "10").blockingFirst().getData().get(0).cardId;
        api().refundCard("赵六", "6222021234567890", "建设银行", first).blockingFirst();
        // The second card is bought without a new deposit. The bag lists it first, ahead of the
        // refunding card.
        buy(phone, null, "C7290");
        RecyclerView list = cardBag(2);
        View quarter = row(list, 0);
        // The new card keeps the plain background and can still be activated. The refunding one
        // gets the normal background, the expired icon and no activate button.
        assertEquals(R.drawable.card, card(quarter));
        assertEquals(View.VISIBLE, quarter.findViewById(R.id.btn_activate).getVisibility());
        View refunding = row(list, 1);
        assertEquals(R.drawable.cardbag_bg_nor, card(refunding));
        assertEquals(R.drawable.icon_shixiao, icon(refunding));
        assertEquals(View.GONE, refunding.findViewById(R.id.btn_activate).getVisibility());

        // This card allows no refund: its detail shows the tips and hides the refund button.
        MonthCardDetalActivity noRefund = detail(row(list, 0), "未激活");
        assertEquals(View.VISIBLE, noRefund.findViewById(R.id.tvTips).getVisibility());
        assertEquals(View.GONE, noRefund.findViewById(R.id.btnBack).getVisibility());

        // Asking to refund a card that is already refunding shows a tips dialog instead of
        // starting the refund screen.
        MonthCardDetalActivity d = detail(row(list, 1), "退卡中");
        d.findViewById(R.id.btnBack).performClick();
        TestBackend.idleUntil(() -> d.getSupportFragmentManager().findFragmentByTag("tipsDialog") != null);
        TipsDialog tips = (TipsDialog) d.getSupportFragmentManager().findFragmentByTag("tipsDialog");
        // idle lets the dialog's view be created before its text is read.
        idle();
        assertEquals("该月卡已申请退款", text(tips.getView(), R.id.txt_tipsDialog_content));
        // The refund tap started no activity at all.
        assertNull(shadowOf(d.getApplication()).getNextStartedActivity());
    }
}
