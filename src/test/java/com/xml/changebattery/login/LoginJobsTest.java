/*
 * Tests of login, SMS-code sign-in and session expiry against TestBackend. setUp starts the
 * backend, binds LocationService through Riders, and clears Common's user, session and check
 * fields, so each test begins logged out. nextScreen pops started intents until it finds a real
 * screen. The SMS test follows the code from LoginActivity to VerificationCodeActivity to
 * MainActivity. It then checks that Common.init restores the session from saved preferences. The
 * expiry test checks that a screen's call quietly gets a new session.
 */
package com.xml.changebattery.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.xml.changebattery.R;
import com.xml.changebattery.Riders;
import com.xml.changebattery.TestBackend;
import com.xml.changebattery.common.Common;
import com.xml.changebattery.service.LocationService;
import com.xml.changebattery.ui.login.LoginActivity;
import com.xml.changebattery.ui.main.MainActivity;
import com.xml.changebattery.ui.main.activity.GeneralWebViewActivity;
import com.xml.changebattery.ui.main.activity.MeaasgeActivity;
import com.xml.changebattery.ui.main.activity.VerificationCodeActivity;
import com.xml.changebattery.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Log in, SMS code and session expiry: from the login screen on, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Bound in setUp; the location test starts it to ask for a fix.
     */
    private ServiceController<LocationService> service;

    @Before
    public void setUp() {
        TestBackend.start();
        service = Riders.bindLocation(); // the login screen binds LocationService
        // Common's fields are static and outlive a single test in the same JVM, so they are reset
        // here.
        Common.userId = null;
        Common.sessionId = null;
        Common.checkFlag = null;
    }

    /** The next screen started, past the system's permission request. */
    private static Intent nextScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** Log in: empty phone and unticked box each toast; the agreement links open the web page; phone + box -> code screen. */
    @Test
    public void logInFromLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.edt_login_phone);
        CheckBox box = login.findViewById(R.id.checkbox_law);

        // With a phone but the box unticked, the agreement toast shows; with the box ticked but no
        // phone, the phone toast shows. Neither case starts a screen.
        phone.setText("13800010001");
        login.findViewById(R.id.btn_login_confirm).performClick();
        assertEquals("请阅读并同意《用户协议》《隐私政策》", ShadowToast.getTextOfLatestToast());
        box.performClick();
        phone.setText("");
        login.findViewById(R.id.btn_login_confirm).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen(login));

        TextView links = login.findViewById(R.id.agreementDialog_content);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        // Exactly two links: the first is the user agreement, the second the privacy policy, each
        // opened in GeneralWebViewActivity with its title and page.
        assertEquals(2, spans.length);
        spans[0].onClick(links);
        Intent web = nextScreen(login);
        assertEquals(GeneralWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("用户协议", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").endsWith("register.html"));
        spans[1].onClick(links);
        web = nextScreen(login);
        assertEquals("隐私政策", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").endsWith("privacy.html"));

        phone.setText("13800010001");
        login.findViewById(R.id.btn_login_confirm).performClick();
        Intent next = nextScreen(login);
        // With a phone and the box ticked, the code screen opens and receives the number in
        // "phoneNum".
        assertEquals(VerificationCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800010001", next.getStringExtra("phoneNum"));
    }

    /** Log in with the location service: granting fine location on the login screen restarts the updates at once. */
    @Test
    public void locationGrantRestartsUpdates() {
        // Starting from 0 means a latitude found later can only have come from the fix after the
        // grant.
        Common.LAT = 0;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle(); // the first fix fails without the permission
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(29.8721);
        fix.setLongitude(121.5503);
        fix.setTime(System.currentTimeMillis());
        shadowOf(login.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 2 with a granted result must restart location updates at once, so the
        // simulated fix reaches Common.LAT.
        login.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(29.8721, Common.LAT, 1e-9);
    }

    /** SMS code: code sent with a 60 s countdown, resend only after it; wrong code -> server message; right code -> MainActivity, session kept. */
    @Test
    public void smsCodeSignsIn() throws Exception {
        String number = "13800010002";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_phone)).setText(number);
        login.findViewById(R.id.checkbox_law).performClick();
        login.findViewById(R.id.btn_login_confirm).performClick();
        Intent toCode = nextScreen(login);
        VerificationCodeActivity code = Robolectric.buildActivity(VerificationCodeActivity.class, toCode).setup().get();

        TextView resend = code.findViewById(R.id.btn_login_sendCode);
        // The send button turns selected once the code has been sent and the countdown is running.
        TestBackend.idleUntil(() -> resend.isSelected());
        String first = TestBackend.backend.lastSmsCode(number);
        assertNotNull(first);
        assertEquals("60s后重新获取验证码", resend.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 s the countdown reads between 29 and 31 seconds, which allows for the exact
        // tick timing.
        assertTrue(resend.getText().toString().matches("(2\\d|3[01])s后重新获取验证码"));
        // A click during the countdown sends nothing, as the unchanged code at the next check
        // shows.
        resend.performClick();
        // 30 s plus 35 s takes the clock past the 60 s countdown, so the button goes back to its
        // send label and is no longer selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertEquals(code.getString(R.string.send_verify_code), resend.getText().toString());
        assertFalse(resend.isSelected());
        assertEquals(first, TestBackend.backend.lastSmsCode(number));
        resend.performClick();
        TestBackend.idleUntil(() -> resend.isSelected());
        String sent = TestBackend.backend.lastSmsCode(number);

        EditText input = code.findViewById(R.id.edit_itemPassword_input);
        // Replaces the first digit so the code is always wrong: a leading 9 becomes 0 and any
        // other digit becomes 9, for example 123456 becomes 923456. Typing alone submits the code.
        input.setText(sent.charAt(0) == '9' ? "0" + sent.substring(1) : "9" + sent.substring(1));
        TestBackend.idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextScreen(code));

        input.setText(sent);
        // The right code sets Common.sessionId once the reply lands, opens MainActivity, and saves
        // the phone and session to preferences.
        TestBackend.idleUntil(() -> Common.sessionId != null);
        assertEquals(MainActivity.class.getName(), nextScreen(code).getComponent().getClassName());
        SpUtil sp = new SpUtil(code);
        assertEquals(number, sp.getString("userPhone"));
        assertFalse(Common.sessionId.isEmpty());
        assertEquals(sp.getString("sessionId"), Common.sessionId);
        assertFalse(Common.userId.isEmpty());
        assertEquals("0", Common.checkFlag);

        // About three seconds later the code screen finishes, and passing its result code back
        // makes the login screen finish too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(code.isFinishing());
        shadowOf(login).receiveResult(toCode, shadowOf(code).getResultCode(), null);
        assertTrue(login.isFinishing());

        String userId = Common.userId;
        String session = Common.sessionId;
        // With the statics cleared, Common.init must rebuild the user, session and check flag from
        // what sign-in saved.
        Common.userId = Common.sessionId = Common.checkFlag = null;
        Common.init(RuntimeEnvironment.getApplication());
        assertEquals(userId, Common.userId);
        assertEquals(session, Common.sessionId);
        assertEquals("0", Common.checkFlag);
    }

    /** Session expiry: the stand-in ends the session; the next screen's call re-logs in silently and is replayed. */
    @Test
    public void expiredSessionIsRenewedSilently() throws Exception {
        Riders.login("13800010003");
        String old = Common.sessionId;
        // Ends every session on the backend, so the rider's next call is refused.
        TestBackend.backend.expireSessions();

        Activity messages = Robolectric.buildActivity(MeaasgeActivity.class).setup().get();
        ListView list = messages.findViewById(R.id.messageList);
        // The list fills only after the expired call has been re-logged in and replayed; the new
        // session differs from the old one, is saved to preferences, and no login screen is
        // started.
        TestBackend.idleUntil(() -> list.getAdapter().getCount() > 0);
        assertNotEquals(old, Common.sessionId);
        assertEquals(Common.sessionId, new SpUtil(messages).getString("sessionId"));
        assertNull(nextScreen(messages));
    }
}
