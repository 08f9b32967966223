/*
 * Tests the background service that uploads saved complaints and their photos. Before each test,
 * the login registers 9000000001, WiFi is made the active network, and one complaint with one
 * photo is saved. startService takes the service intent that the login started and runs it. Tests
 * then poll the SYNCFLAG columns and read what the web and image servers received. Others check
 * the network state, the single worker thread, and SendImage refusing an oversized header.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

// Job 10: the background upload of complaints and their photos
@RunWith(RobolectricTestRunner.class)
public class MasterServiceV3Test {
    @Rule
    public final TestApp.Servers servers = new TestApp.Servers();
    ActivityLogin login;

    @Before
    public void start() throws Exception {
        login = ActivityLoginTest.register("9000000001");
        TestApp.waitFor("the profile", 20, () -> PubVar.Profile.ProfileFound);
        // Makes a connected WiFi network active, which is what SetNetworkType reports in the
        // network test.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        ActivityNewComplaint screen = ActivityNewComplaintTest.complaint();
        ActivityNewComplaintTest.takePhoto(screen, ActivityNewComplaintTest.addImage(screen));
        ((EditText) screen.findViewById(R.id.txtComplaintDescrption)).setText("Streetlight out on 4th lane");
        // Saving leaves one complaint and one photo with SYNCFLAG 0 for the service to send.
        screen.findViewById(R.id.btnSave).performClick();
    }

    // Starts the service that the login asked for, as the phone would
    void startService() {
        // Robolectric records a started service without running it, so the test builds and starts
        // it from that same intent.
        Intent started = shadowOf(login).getNextStartedService();
        assertEquals(MasterServiceV3.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MasterServiceV3.class, started).create().startCommand(0, 1);
    }

    static String value(String sql) {
        return VMS3DB.getInstance(null).GetColValue(sql);
    }

    @Test
    public void complaintAndPhotoAreUploadedAndMarked() throws Exception {
        startService();
        // The complaint's SYNCFLAG turns to 1 only after the web server has taken the post.
        TestApp.waitFor("the complaint upload", 20, () -> value("SELECT SYNCFLAG FROM COMPLAINTS").equals("1"));
        Map<String, String> posted = servers.web.complaints.get(0);
        // No landmark was typed, so the text ends with the empty landmark suffix.
        assertEquals("Streetlight out on 4th lane Location LandMark: ", posted.get("COMPLAINTTEXT"));
        assertEquals(value("SELECT COMPLAINTNO FROM COMPLAINTS"), posted.get("COMPLAINTNO"));
        assertEquals("9000000001", posted.get("mobileno"));

        TestApp.waitFor("the photo upload", 20, () -> value("SELECT SYNCFLAG FROM IMAGES").equals("1"));
        String path = value("SELECT IMAGEPATH FROM IMAGES");
        File stored = new File(servers.images.folder(), new File(path).getName());
        assertTrue(stored.isFile());
        // The stored file has the local file's name and byte length. The "file:" prefix is removed
        // to get the local path.
        assertEquals(new File(path.replace("file:", "")).length(), stored.length());
        assertEquals(value("SELECT COMPLAINTNO FROM COMPLAINTS"), servers.images.received.get(0).get("COMPLAINTNO"));
    }

    @Test
    public void withoutAnAnswerNothingIsMarkedSent() throws Exception {
        servers.web.stop();
        servers.images.stop();
        try {
            startService();
            // The service clears sendComplaint once it has made its upload attempts.
            TestApp.waitFor("the upload attempts", 20, () -> !PubVar.AppSettings.sendComplaint);
            Thread.sleep(2000);
            // Waiting and then idling gives late results time to land before the test checks that
            // nothing was marked sent.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(servers.images.received.isEmpty());
            assertEquals("0", value("SELECT SYNCFLAG FROM COMPLAINTS"));
            assertEquals("0", value("SELECT SYNCFLAG FROM IMAGES"));
        } finally {
            servers.web.start();
        }
    }

    @Test
    public void theNetworkStateFollowsTheActiveNetwork() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // start already made WiFi active, so the type is found and Wifi is true.
        assertTrue(PubVar.Network.SetNetworkType(RuntimeEnvironment.getApplication()));
        assertTrue(PubVar.Network.Wifi);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertTrue(PubVar.Network.SetNetworkType(RuntimeEnvironment.getApplication()));
        assertFalse(PubVar.Network.Wifi);
        // An LTE mobile connection is neither WiFi nor counted as 3g.
        assertFalse(PubVar.Network.is3g());
        shadowOf(network).setActiveNetworkInfo(null);
        // With no active network, SetNetworkType returns false and clears NetworkEnabled.
        assertFalse(PubVar.Network.SetNetworkType(RuntimeEnvironment.getApplication()));
        assertFalse(PubVar.Network.NetworkEnabled);
    }

    @Test
    public void oneWorkerUploadsWithTheProfileReadSinceAndEndsWithTheService() throws Exception {
        // the service is built before the profile is read
        PubVar.Profile.TeacherId = 0;
        PubVar.Profile.AuthKey = null;
        PubVar.Profile.MobileNo = null;
        ServiceController<MasterServiceV3> service = Robolectric.buildService(MasterServiceV3.class).create();
        PubVar.Profile.GetProfileInfo(login);
        service.startCommand(0, 1);
        Thread worker = PubVar.MainTaskThread;
        service.startCommand(0, 2);
        // A second start command reuses the running worker instead of making another thread.
        assertSame(worker, PubVar.MainTaskThread);
        TestApp.waitFor("the photo upload", 20, () -> value("SELECT SYNCFLAG FROM IMAGES").equals("1"));
        // The image upload carries the mobile number and key from the reread profile.
        assertEquals("9000000001", servers.images.received.get(0).get("MOBILENO"));
        assertEquals(value("SELECT AUTHKEY FROM SETUP"), servers.images.received.get(0).get("AUTHKEY"));
        service.destroy();
        // Destroying the service must end the worker; join waits at most 20 seconds.
        worker.join(20000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void aHeaderLongerThanItsBlockIsNotSent() throws Exception {
        String path = value("SELECT IMAGEPATH FROM IMAGES").replace("file:", "");
        MatrixCursor row = new MatrixCursor(new String[]{"PATH", "NOTE"});
        // A second column of 1200 'x' characters makes the header longer than its block.
        row.addRow(new Object[]{path, new String(new char[1200]).replace('\0', 'x')});
        row.moveToFirst();
        // Send returns false, so the SYNCFLAG update, whose %%ID%% is filled with the given id, is
        // not applied.
        assertFalse(new SendImage(login).Send("1", path, row, "UPDATE IMAGES SET SYNCFLAG = '1' WHERE IMAGEID = '%%ID%%'"));
        // The pause gives any late upload time to arrive before the test checks that the image
        // server received nothing.
        Thread.sleep(1000);
        assertTrue(servers.images.received.isEmpty());
    }
}
