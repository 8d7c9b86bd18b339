/*
 * Robolectric tests drive the message, transaction and borrowing-record list screens against the
 * backend that setUp starts before each test. Each test seeds an account through the Riders
 * helpers and builds the screen. It then waits with idleUntil until the list adapter and its
 * laid-out rows reach an expected state. Refresh and pull-up paging go through the
 * SmartRefreshLayout, and settle and answered advance the main looper so one pull finishes before
 * the next starts. Failures are injected by queueing a 500 reply for an endpoint, and the tests
 * then check that the same page is asked for again.
 */
package com.xml.changebattery.misc;

import static com.xml.changebattery.Riders.*;
import static com.xml.changebattery.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.ui.main.activity.BorrowedRecordActivity;
import com.xml.changebattery.ui.main.activity.BorrowedRecordDetalActivity;
import com.xml.changebattery.ui.main.activity.MeaasgeActivity;
import com.xml.changebattery.ui.main.activity.TransactionDetailActivity;
import com.xml.changebattery.wrapper.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Messages, transactions and borrowing records. */
@RunWith(RobolectricTestRunner.class)
public class AccountListsTest {

    @Before
    public void setUp() {
        // Runs before each test, so the Riders helpers and every screen's requests have the
        // backend to talk to.
        TestBackend.start();
    }

    /** Lets the refresh layout's animations finish, so it takes the next pull. */
    private static void settle() {
        // Two seconds of virtual main-looper time: nothing sleeps, Robolectric only moves its
        // paused clock forward and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Lets the screen take its list request's answer: loading dialog gone, pull finished. */
    private static void answered(BaseActivity screen) throws Exception {
        // The condition calls settle on every poll, so each check first advances two seconds. It
        // holds only once the fragment tagged loadingDialog is gone and the layout is back at
        // RefreshState.None, so both the reply and the pull's closing animation are done.
        idleUntil(() -> { settle(); return screen.getSupportFragmentManager().findFragmentByTag("loadingDialog") == null
                && ((SmartRefreshLayout) screen.findViewById(R.id.smart_refresh)).getState() == RefreshState.None; });
    }

    /** A pull-up whose request fails; the next pull-up must ask for the same page again. */
    private static void failedLoadMore(BaseActivity screen, String endpoint) throws Exception {
        // Settles first so the layout is idle and takes this pull-up.
        settle();
        // The queued 500 answers the next request to this endpoint, and the tests expect the
        // pull-up sent after it to succeed.
        TestBackend.backend.nextReply(endpoint, 500, "{\"errorCode\":0,\"message\":\"服务器错误\"}");
        ((SmartRefreshLayout) screen.findViewById(R.id.smart_refresh)).autoLoadMore();
        // Waits until the failed reply is handled, so the caller's next pull-up starts from an
        // idle layout.
        answered(screen);
    }

    /**
     * getChildAt counts only rows that are laid out, so callers wait for getChildCount before
     * reading a colour.
     */
    private static int colorOf(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void messagesMarkUnreadAndTapReadsThem() throws Exception {
        withGifts("13800060110", 9);        // 3 welcome messages + 9 gift notices
        MeaasgeActivity screen = Robolectric.buildActivity(MeaasgeActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.messageList);
        SmartRefreshLayout refresh = screen.findViewById(R.id.smart_refresh);
        // Ten rows is the first page of the twelve messages, and a child count above zero makes
        // getChildAt(0) non-null.
        idleUntil(() -> list.getAdapter().getCount() == 10 && list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv).getVisibility());
        row.findViewById(R.id.layout).performClick();
        idleUntil(() -> list.getChildAt(0).findViewById(R.id.tv).getVisibility() == View.GONE);   // read at once
        // Queries the backend directly, so the read mark is proved stored and not only hidden on
        // screen.
        assertEquals("1", api().queryUserMessage("1", "1").blockingFirst().getData().messageList.get(0).alreadyKnown);
        refresh.autoRefresh();
        // After the refresh the tapped first row stays read while the untapped second still shows
        // its marker.
        idleUntil(() -> list.getChildAt(0).findViewById(R.id.tv).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.tv).getVisibility());
        settle();
        failedLoadMore(screen, "userMessageController/queryUserMessage.do");
        // This retry must ask for page 2 again: 10 + 2 = 12 rows only if the failed page was not
        // skipped.
        refresh.autoLoadMore();
        idleUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals(View.GONE, screen.findViewById(R.id.noDataLayout).getVisibility());
    }

    @Test
    public void transactionFiltersSetLabelCloseAndReload() throws Exception {
        paid("13800060201");                 // deposit and card paid: two "-" rows
        // The first card's id is passed to the refund, which adds the third transaction.
        String cardId = api().queryMyCardList("1", "10").blockingFirst().getData().get(0).cardId;
        api().refundCard("测试", "6222020200112233445", "工商银行", cardId).blockingFirst(); // a "+" row
        TransactionDetailActivity screen = Robolectric.buildActivity(TransactionDetailActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.messageList);
        // A child count of 3 makes sure every row is laid out before colorOf reads rows 0 and 1.
        idleUntil(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        // getCurrentTextColor returns a full ARGB int, so the FF alpha byte is part of the
        // expected value.
        assertEquals(0xFFFF8A00, colorOf(list, 0, R.id.tv_payType));
        assertEquals(0xFF333333, colorOf(list, 1, R.id.tv_payType));

        // Settling before and after the pull-up lets the layout take it and finish it before the
        // filter panel is used.
        settle();
        ((SmartRefreshLayout) screen.findViewById(R.id.smart_refresh)).autoLoadMore();   // page 2: nothing more
        settle();
        View panel = screen.findViewById(R.id.ly_popview);
        TextView label = screen.findViewById(R.id.tv_all);
        View empty = screen.findViewById(R.id.noDataLay);
        // Each entry holds a button id, the label it must set and the rows it must leave.
        // btn_monthcard expects 2, btn_cash 1, btn_change and btn_belate 0, btn_all 3, which are
        // the three rows above split by type.
        Object[][] filters = {{R.id.btn_monthcard, "月卡明细", 2}, {R.id.btn_change, "使用费", 0},
                {R.id.btn_cash, "押金明细", 1}, {R.id.btn_belate, "滞纳金", 0}, {R.id.btn_all, "全部", 3}};
        // Each round opens the panel from popview and picks a filter. The panel must close and the
        // label must change at once, before the reload answers.
        for (Object[] f : filters) {
            screen.findViewById(R.id.popview).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            screen.findViewById((Integer) f[0]).performClick();
            assertEquals(View.GONE, panel.getVisibility());
            assertEquals(f[1], label.getText().toString());
            // Copied to an effectively final local so the lambda can capture it.
            int rows = (Integer) f[2];
            // The empty layout must be visible exactly when a filter yields zero rows and hidden
            // otherwise.
            idleUntil(() -> list.getAdapter().getCount() == rows
                    && empty.getVisibility() == (rows == 0 ? View.VISIBLE : View.GONE));
        }
    }

    @Test
    public void recordsFromEmptyToRowsAndTheirDetail() throws Exception {
        ready("13800060301");
        BorrowedRecordActivity screen = Robolectric.buildActivity(BorrowedRecordActivity.class).setup().get();
        // With no orders yet, the first load ends on the empty layout.
        idleUntil(() -> screen.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);

        operate(STATION, "1500", "0");                  // borrow, return, borrow again
        operate(STATION, "1502", "0");
        operate(STATION, "1500", "0");
        // Settled so the layout takes the refresh pull.
        settle();
        ((SmartRefreshLayout) screen.findViewById(R.id.smart_refresh)).autoRefresh();
        ListView list = screen.findViewById(R.id.orderList);
        // Three operations must give two rows, and the adapter stays null until the first answer
        // arrives.
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals(View.GONE, screen.findViewById(R.id.noDataLayout).getVisibility());

        list.getChildAt(1).performClick();               // the returned battery: every row filled
        // openDetail checks the orderStatus extra the click put on the intent, then builds the
        // detail screen from that intent.
        BorrowedRecordDetalActivity done = openDetail(screen, "1302");
        assertEquals(View.VISIBLE, done.findViewById(R.id.fl_BackStation).getVisibility());
        assertEquals(View.VISIBLE, done.findViewById(R.id.fl_BackTime).getVisibility());
        // getCreatedFromResId names the drawable resource the background was inflated from.
        assertEquals(R.drawable.icon_complete,
                shadowOf(done.findViewById(R.id.img_status_new).getBackground()).getCreatedFromResId());

        list.getChildAt(0).performClick();               // the battery in use: not returned yet
        BorrowedRecordDetalActivity inUse = openDetail(screen, "1301");
        assertEquals(View.VISIBLE, inUse.findViewById(R.id.fl_BorryTime).getVisibility());
        assertEquals(View.GONE, inUse.findViewById(R.id.fl_BackStation).getVisibility());
        assertEquals(View.VISIBLE, inUse.findViewById(R.id.img_status_new).getVisibility());

        list.getChildAt(0).performClick();               // the detail request fails: the rider is told
        // Queued before the detail screen is built, since building it sends the detail request.
        TestBackend.backend.nextReply("queryBorrowPowerOrderController/queryUserOrderDetail.do", 500, "{}");
        // The intent comes from the row click above; the built screen is not kept because only the
        // toast is checked.
        Robolectric.buildActivity(BorrowedRecordDetalActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        idleUntil(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedPagesAreAskedAgain() throws Exception {
        ready("13800060302");
        // Eleven borrow-and-return pairs give 11 orders: a full page of 10 plus one row on page 2.
        for (int i = 0; i < 11; i++) {
            operate(STATION, "1500", "0");
            operate(STATION, "1502", "0");
        }
        String orders = "queryBorrowPowerOrderController/queryUserOrderList.do";
        // Queued before the screen is built, so the first-page request fails.
        TestBackend.backend.nextReply(orders, 500, "{}");
        BorrowedRecordActivity records = Robolectric.buildActivity(BorrowedRecordActivity.class).setup().get();
        ListView list = records.findViewById(R.id.orderList);
        answered(records);                                // the first page failed: a pull-up asks it again
        ((SmartRefreshLayout) records.findViewById(R.id.smart_refresh)).autoLoadMore();
        // The pull-up after the failed first load must bring page 1, so 10 rows and not page 2.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // Page 2 now fails once, and only a retry of page 2 reaches 11.
        failedLoadMore(records, orders);
        ((SmartRefreshLayout) records.findViewById(R.id.smart_refresh)).autoLoadMore();
        idleUntil(() -> list.getAdapter().getCount() == 11);

        for (int i = 0; i < 9; i++) buy("13800060302", null, "C4830");   // 11 transactions
        TransactionDetailActivity bills = Robolectric.buildActivity(TransactionDetailActivity.class).setup().get();
        ListView rows = bills.findViewById(R.id.messageList);
        // The first page shows 10 of the 11 transactions.
        idleUntil(() -> rows.getAdapter().getCount() == 10);
        failedLoadMore(bills, "userTransactionDetailController/queryMyTransactionList.do");
        ((SmartRefreshLayout) bills.findViewById(R.id.smart_refresh)).autoLoadMore();
        idleUntil(() -> rows.getAdapter().getCount() == 11);
    }

    /**
     * Checks the intent a row click started: it must target the detail screen, carry the expected
     * orderStatus and a non-null orderId. The helper then builds the screen and waits until the
     * order number view shows that orderId, which means the detail request was answered.
     */
    private static BorrowedRecordDetalActivity openDetail(BorrowedRecordActivity from, String status) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees the intent of
        // the next click.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(BorrowedRecordDetalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(status, intent.getStringExtra("orderStatus"));
        String orderId = intent.getStringExtra("orderId");
        assertNotNull(orderId);
        BorrowedRecordDetalActivity detail = Robolectric.buildActivity(BorrowedRecordDetalActivity.class, intent).setup().get();
        idleUntil(() -> orderId.equals(((TextView) detail.findViewById(R.id.tvNumber_new)).getText().toString()));
        return detail;
    }
}
