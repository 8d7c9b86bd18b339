/*
 * Tests PendingBillActivity with a rider whose riding() setup leaves one unpaid roaming-swap fee.
 * The list must show that single bill with its name, target station, time and amount. The pay
 * button must start PaymentDeskActivity with the bill's id and cost, and the other row button must
 * open BatteryInfoActivity for the roaming station. After the backend marks the payment paid, a
 * pause and resume reloads the list to empty. A reply with null data also leaves the empty layout
 * showing.
 */
package com.xml.changebattery.borrow;

import static com.xml.changebattery.Riders.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.http.bean.PayBillBean;
import com.xml.changebattery.ui.borrow.BatteryInfoActivity;
import com.xml.changebattery.ui.main.activity.PaymentDeskActivity;
import com.xml.changebattery.ui.main.activity.PendingBillActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Pending bills, with a roaming swap's fee as the bill. */
@RunWith(RobolectricTestRunner.class)
public class PendingBillActivityTest {
    @Rule
    public final TestRule noCrash = noCrashInReplies();

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @Test
    public void listsTheBillPaysItOpensItsStationAndEmptiesOnResumeOncePaid() throws Exception {
        String phone = "13800030031";
        riding(phone);

        ActivityController<PendingBillActivity> controller = Robolectric.buildActivity(PendingBillActivity.class).setup();
        PendingBillActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.bill_list);
        // The list fills from a backend reply, so the test waits for exactly one row.
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, screen.findViewById(R.id.noDataLayout).getVisibility());
        PayBillBean bill = (PayBillBean) list.getAdapter().getItem(0);
        // A row built with no recycled view, used only to read its texts and click its buttons.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("漫游换电费", text(row, R.id.tvPayName));
        assertEquals("支付对象：城站铁塔换电柜", text(row, R.id.tvPayUser));
        assertEquals(bill.borrowTime, text(row, R.id.tvPayTime));
        assertEquals("￥3.00", text(row, R.id.money_text));

        row.findViewById(R.id.btnPay).performClick();
        // Lets the click's work run before the started intent is read.
        idle();
        Intent pay = started(PaymentDeskActivity.class);
        // payType "0" and the cost "3.00" match the ￥3.00 fee shown on the row.
        assertEquals("0", pay.getStringExtra("payType"));
        assertEquals(bill.id, pay.getStringExtra("billId"));
        assertEquals("3.00", pay.getStringExtra("cardCost"));

        assertEquals(View.VISIBLE, row.findViewById(R.id.btnCange).getVisibility());
        row.findViewById(R.id.btnCange).performClick();
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(BatteryInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(ROAMING, info.getStringExtra("result"));

        // Asks for payment info for the bill, which creates a payment on the backend; markPaid
        // then settles the last payment of this rider.
        api().getBillPayInfo(bill.id, "2104").blockingFirst();
        TestBackend.backend.markPaid(TestBackend.backend.lastPaymentId(phone));
        // The list reloads on resume, so a pause and resume is enough to pick up the paid state.
        controller.pause().resume();
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noDataLayout).getVisibility());

        // One forced reply with null data; after it lands, the empty layout must still be visible.
        TestBackend.backend.nextReply("userMineMenuController/waitPayBillList.do", 200, "{\"errorCode\":100,\"message\":\"ok\",\"data\":null}");
        controller.pause().resume();
        Thread.sleep(300);
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noDataLayout).getVisibility());
    }
}
