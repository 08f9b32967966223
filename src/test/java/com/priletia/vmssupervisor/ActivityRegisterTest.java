/*
 * Tests the key-entry screen, which opens when the SMS does not arrive within a minute. The key
 * from the SMS logs in, a different key is refused, and changing the number leads back to login.
 * keyScreen registers 9123456789, takes the key from the SMS the server recorded, and advances the
 * main looper past a minute to reach the screen.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Job 3: typing the key when the SMS did not arrive in time
@RunWith(RobolectricTestRunner.class)
public class ActivityRegisterTest {
    @Rule
    public final TestApp.Servers servers = new TestApp.Servers();
    /**
     * Set by keyScreen, which every test calls first.
     */
    String key;

    // The key screen as the login opens it after a minute without the SMS
    Activity_Register keyScreen() throws Exception {
        ActivityLogin login = ActivityLoginTest.register("9123456789");
        TestApp.waitFor("the SMS", 20, () -> servers.sms.last() != null);
        // Captures the 23 word characters that follow "OTP: " in the recorded SMS text.
        Matcher sms = Pattern.compile("OTP: (\\w{23})").matcher(servers.sms.last().get("message"));
        // find must succeed before group is called; otherwise group throws IllegalStateException.
        sms.find();
        key = sms.group(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The key screen is the activity the login starts once its one-minute timer has run.
        return TestApp.next(login, Activity_Register.class, 5);
    }

    @Test
    public void theKeyFromTheSmsLogsIn() throws Exception {
        Activity_Register register = keyScreen();
        ((EditText) register.findViewById(R.id.txt_AuthKey)).setText(" " + key + " ");
        register.findViewById(R.id.btn_register).performClick();
        TestApp.expect(register, Activity_SyncMasterData.class, 5);
        // This number logs in as teacher 102 once the key is accepted.
        assertEquals("102", VMS3DB.getInstance(register).GetColValue("SELECT TEACHERID FROM SETUP"));
        assertEquals(key, VMS3DB.getInstance(register).GetColValue("SELECT AUTHKEY FROM SETUP"));
    }

    @Test
    public void anotherKeyIsRefused() throws Exception {
        Activity_Register register = keyScreen();
        ((EditText) register.findViewById(R.id.txt_AuthKey)).setText(new StringBuilder(key).reverse());
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("Invalid Authorization Key, enter proper authorization key or Try Changing Number", ShadowToast.getTextOfLatestToast());
        // The reversed key is refused with a toast, and SETUP stays empty.
        assertEquals("0", VMS3DB.getInstance(register).GetColValue("SELECT count(*) FROM SETUP"));
    }

    @Test
    public void changingTheNumberReturnsToLogin() throws Exception {
        Activity_Register register = keyScreen();
        register.findViewById(R.id.btn_changeNuber).performClick();
        // Changing the number goes through the sync screen, which shows the not-logged-in toast
        // and then opens the login.
        Activity_SyncMasterData home = TestApp.next(register, Activity_SyncMasterData.class, 5);
        assertEquals("Re-Login Again. Not Logged in", ShadowToast.getTextOfLatestToast());
        TestApp.next(home, ActivityLogin.class, 5);
    }
}
