/*
 * Exercises the login screen. A mobile number is typed and sent, and the server's answer then
 * leads one of three ways: it sends an SMS key, it logs straight in, or it refuses the number. A
 * successful login stores the teacher in SETUP and opens the sync screen. register is shared with
 * other test classes that need a logged-in app. Where the SMS broadcast never comes, the main
 * looper is advanced past a minute to reach the key-entry screen.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Job 2: logging in with a mobile number and the key that arrives by SMS
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {
    @Rule
    public final TestApp.Servers servers = new TestApp.Servers();

    /**
     * Opens the login, types the number and presses register, then returns at once. Callers wait
     * for the server's answer themselves.
     */
    static ActivityLogin register(String number) {
        ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
        ((EditText) login.findViewById(R.id.Login_TxtMobileNumber)).setText(number);
        login.findViewById(R.id.Login_BtnRegister).performClick();
        return login;
    }

    @Test
    public void registeredNumberLogsInWithTheKeyFromTheSms() throws Exception {
        ActivityLogin login = register("9876543210");
        TestApp.waitFor("the SMS", 20, () -> servers.sms.last() != null);
        Map<String, String> sms = servers.sms.last();
        assertEquals("9876543210", sms.get("number"));
        // Plays the SMS Retriever broadcast, carrying the text the SMS server recorded; the login
        // takes the key from it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms.get("message")));
        TestApp.expect(login, Activity_SyncMasterData.class, 20);
        VMS3DB db = VMS3DB.getInstance(login);
        assertEquals("101", db.GetColValue("SELECT TEACHERID FROM SETUP"));
        // The AUTHKEY saved in SETUP is a key that appeared in the sent SMS.
        assertTrue(sms.get("message").contains(db.GetColValue("SELECT AUTHKEY FROM SETUP")));
    }

    @Test
    public void savedProfileGoesStraightToTheHomeScreen() throws Exception {
        register("9000000001");
        TestApp.waitFor("the profile", 20, () -> PubVar.Profile.ProfileFound);
        // After TestApp.reset, a new login screen must find the profile that the first login
        // stored, forward to the sync screen at once and finish itself.
        TestApp.reset();
        ActivityLogin again = Robolectric.setupActivity(ActivityLogin.class);
        assertEquals(Activity_SyncMasterData.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void numbersTheCodeNamesSkipTheSms() throws Exception {
        ActivityLogin login = register("9000000001");
        // This number is answered without any SMS and logs straight in as teacher 103.
        TestApp.expect(login, Activity_SyncMasterData.class, 20);
        assertNull(servers.sms.last());
        assertEquals("103", VMS3DB.getInstance(login).GetColValue("SELECT TEACHERID FROM SETUP"));
    }

    @Test
    public void shortNumberIsRefused() {
        ActivityLogin login = register("98765");
        // A five-digit number is refused on the screen with a toast, and the message panel stays
        // hidden.
        assertEquals("Please Enter Valid Mobile Number", ShadowToast.getTextOfLatestToast());
        assertFalse(login.findViewById(R.id.Login_PnlMessage).isShown());
    }

    @Test
    public void unknownNumberShowsNotRegistered() throws Exception {
        ActivityLogin login = register("9999999999");
        TextView message = login.findViewById(R.id.txtloginnoInternet);
        TestApp.waitFor("the answer", 20, () -> message.isShown());
        assertTrue(message.getText().toString().startsWith("Mobile Number is not registered"));
        assertEquals("TRY AGAIN", ((Button) login.findViewById(R.id.Login_BtnRegister)).getText().toString());
        // the key screen does not follow a refused number
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noAnswerShowsNoInternet() throws Exception {
        // Stopping the web server makes the request fail. The finally block restarts it even if an
        // assertion fails.
        servers.web.stop();
        try {
            ActivityLogin login = register("9876543210");
            TextView message = login.findViewById(R.id.txtloginnoInternet);
            TestApp.waitFor("the failure", 20, () -> message.isShown());
            assertTrue(message.getText().toString().startsWith("No Internet connection found"));
        } finally {
            servers.web.start();
        }
    }

    @Test
    public void withoutTheSmsTheKeyScreenOpensAfterAMinute() throws Exception {
        ActivityLogin login = register("9876543210");
        TestApp.waitFor("the SMS", 20, () -> servers.sms.last() != null);
        // No broadcast is sent, so after 61 seconds the one-minute timer opens the key screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Activity_Register.class.getName(), next.getComponent().getClassName());
        // The server's raw answer, including its AUTHKEY field, is passed to the key screen as
        // serverresponse.
        assertTrue(next.getStringExtra("serverresponse").contains("\"AUTHKEY\""));
    }
}
