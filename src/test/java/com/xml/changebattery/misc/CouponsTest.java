/*
 * Robolectric tests cover the coupon list screen against the backend started before each test.
 * They check donating a coupon by phone number, paging with a failed pull-up, the reload on
 * resume, and row styling by use status. Each test seeds a rider through Riders, builds
 * ElectronicCouponActivity and waits with idleUntil for the coupon ListView before it touches rows
 * or the dialog.
 */
package com.xml.changebattery.misc;

import static com.xml.changebattery.Riders.*;
import static com.xml.changebattery.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.xml.changebattery.R;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.http.bean.CouponBean;
import com.xml.changebattery.ui.main.activity.ElectronicCouponActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Coupons. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @Test
    public void donateCouponToAnotherRider() throws Exception {
        login("13800060001");
        ElectronicCouponActivity screen = Robolectric.buildActivity(ElectronicCouponActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.couponList);
        // Three laid-out rows are expected for this rider before any donation.
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
        View donate = list.getChildAt(0).findViewById(R.id.btn_donate);
        assertEquals(View.VISIBLE, donate.getVisibility());
        donate.performClick();
        // Lets the click's dialog show before it is looked up by tag.
        idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("EditPhoneDialog");
        View form = dialog.getView();
        // Confirming with an empty phone field is checked at once after the click, with no idling,
        // so this check happens on the screen itself.
        form.findViewById(R.id.btn_editPhoneDialog_confirm).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.edit_editPhoneDialog_phone)).setText("13800069999");
        form.findViewById(R.id.btn_editPhoneDialog_confirm).performClick();
        // This toast comes back from a request, so it is polled for, and the dialog must stay
        // added so the number can be corrected.
        idleUntil(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isAdded());

        ((EditText) form.findViewById(R.id.edit_editPhoneDialog_phone)).setText("13900000002");
        form.findViewById(R.id.btn_editPhoneDialog_confirm).performClick();
        // A successful donation closes the dialog and reloads the list, which drops from 3 rows to
        // 2.
        idleUntil(() -> !dialog.isAdded() && list.getAdapter().getCount() == 2);
        assertEquals("转赠成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstPageReplacesAndPullUpAppends() throws Exception {
        withGifts("13800060010", 9);
        ActivityController<ElectronicCouponActivity> opened = Robolectric.buildActivity(ElectronicCouponActivity.class).setup();
        ElectronicCouponActivity screen = opened.get();
        ListView list = screen.findViewById(R.id.couponList);
        SmartRefreshLayout refresh = screen.findViewById(R.id.smart_refresh);
        // The adapter is null until the first answer; 10 rows is the first page of the 12 coupons
        // counted below.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        TestBackend.backend.nextReply("userCouponController/queryUserCouponList.do", 500, "{}");
        refresh.autoLoadMore();                          // fails: the next pull-up asks page 2 again
        // Each poll advances two seconds so the failed pull-up's closing animation completes and
        // the state returns to None.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return refresh.getState() == RefreshState.None;
        });
        refresh.autoLoadMore();
        // 10 + 2 = 12 only if page 2 was asked for again rather than skipped.
        idleUntil(() -> list.getAdapter().getCount() == 12);
        opened.pause().resume();                         // back on the screen: page 1 again, no row twice
        // Going from 12 back to 10 shows the first page replaced the rows instead of being
        // appended.
        idleUntil(() -> list.getAdapter().getCount() == 10);
        // Settled so the layout takes the refresh pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        refresh.autoRefresh();
        // A pull-to-refresh also replaces the rows, so the count stays 10.
        idleUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals(View.GONE, screen.findViewById(R.id.noDataLayout).getVisibility());
    }

    @Test
    public void rowsStyledByUseStatus() throws Exception {
        paid("13800060020");                 // the 10 yuan coupon went on the card: used
        ElectronicCouponActivity screen = Robolectric.buildActivity(ElectronicCouponActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.couponList);
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
        // Rows are expected in status order, and the stamp and background arrays follow the same
        // index.
        String[] status = {"2000", "2001", "2002"};
        int[] stamp = {0, R.drawable.used, R.drawable.overdue};
        int[] ground = {R.drawable.coupon_sel, R.drawable.coupon_nor, R.drawable.coupon_nor};
        for (int i = 0; i < 3; i++) {
            assertEquals(status[i], ((CouponBean) list.getAdapter().getItem(i)).useStatus);
            View row = list.getChildAt(i);
            View right = row.findViewById(R.id.couponRight);
            // Row 0 hides the stamp view; rows 1 and 2 show it, drawn from the stamp resource for
            // their status.
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, right.getVisibility());
            if (i > 0) assertEquals(stamp[i], shadowOf(right.getBackground()).getCreatedFromResId());
            assertEquals(ground[i], shadowOf(row.findViewById(R.id.couponBg).getBackground()).getCreatedFromResId());
            // The donate button is hidden on every row for this rider.
            assertEquals(View.GONE, row.findViewById(R.id.btn_donate).getVisibility());
        }
    }
}
