package com.xml.changebattery.misc;

import static com.xml.changebattery.TestBackend.backend;

import android.content.Context;

import com.xml.changebattery.TestBackend;
import com.xml.changebattery.http.BatteryApi;
import com.xml.changebattery.http.BatteryService;

import java.util.Map;

/** Riders in a given state, made through the app's own endpoints (test setup only). */
final class Riders {
    static final String STATION = "WK0571000001";

    static BatteryService api() {
        return BatteryApi.instance();
    }

    /** Signed in, deposit and a 48V month card bought and marked paid (the best coupon goes on the card). */
    static void paid(Context c, String phone) throws Exception {
        TestBackend.loginAs(c, phone);
        api().buyDeposit("PT4820", "C4830", "0571000001", "2104").blockingFirst();
        backend.markAllPaid(phone);
    }

    /** paid(), certified at a station and the card activated: may borrow. */
    static void mayBorrow(Context c, String phone) throws Exception {
        paid(c, phone);
        String id = idNumber("11010519850315" + phone.substring(8));
        Map<?, ?> cert = (Map<?, ?>) api().operationUserRealName("1", "", id, "测试", "0571", "杭州市", "", "",
                "p1", "p2", "", "").blockingFirst().getData();
        api().applyUserRealName(STATION, (String) cert.get("realNameId")).blockingFirst();
        api().cardActive(api().queryMyCardList("1", "10").blockingFirst().getData().get(0).cardId).blockingFirst();
    }

    /** Borrow (1500) or return (1502) at STATION; the cabinet finishes it on the second poll. */
    static void cabinet(String opeFlag) {
        api().userBorrowPower(STATION, opeFlag, "0").blockingFirst();
        api().userScanWorkerInfo(STATION).blockingFirst();
        api().userScanWorkerInfo(STATION).blockingFirst();
    }

    /** Signs in n new riders who each give their 10 yuan coupon to phone, then signs phone in. */
    static void withGifts(Context c, String phone, int n) throws Exception {
        TestBackend.loginAs(c, phone);
        for (int i = 1; i <= n; i++) {
            TestBackend.loginAs(c, phone.substring(0, 9) + (90 + i));
            String couponId = api().queryUserCouponList("1", "10").blockingFirst().getData().get(0).couponId;
            api().transCoupon(couponId, phone).blockingFirst();
        }
        TestBackend.loginAs(c, phone);
    }

    /** 17 digits plus the GB 11643 check character. */
    private static String idNumber(String first17) {
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (first17.charAt(i) - '0') * w[i];
        return first17 + "10X98765432".charAt(sum % 11);
    }
}
