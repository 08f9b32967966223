package com.priletia.vmssupervisor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ImageServer;
import stubs.SmsGateway;
import stubs.StubServers;
import stubs.WebService;

/**
 * Test helpers. The app keeps its state in statics, which outlive a test in Robolectric's shared
 * sandbox, so each test starts from reset().
 */
final class TestApp {

    // Resets the app and runs the stand-ins around each test
    static final class Servers extends ExternalResource {
        private final StubServers stubs = new StubServers();
        final ImageServer images = stubs.images;
        final SmsGateway sms = stubs.sms;
        WebService web;

        @Override
        protected void before() throws Throwable {
            reset();
            web = stubs.start().web;
        }

        @Override
        protected void after() {
            try {
                stubs.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void reset() throws Exception {
        PubVar.authentication = false;
        if (PubVar.MainTaskThread != null) {
            PubVar.MainTaskThread.interrupt();
            PubVar.MainTaskThread.join(5000);
        }
        // a login still waiting for its SMS ends now, with no database to write to
        PubVar.AppSettings.AppContext = null;
        set(VMS3DB.class, "vms3DbSingleTonObj", null);
        set(VMS3DB.class, "databaseObj", null);
        PubVar.AppSettings.SMSVerified = true;
        for (int tries = 100; tries > 0 && loginWaiting(); tries--) Thread.sleep(50);
        PubVar.Network.tm = null;
        PubVar.Network.manager = null;
        PubVar.AppSettings.sendComplaint = false;
        VolleyWebService volley = (VolleyWebService) get(VolleyWebService.class, "instance");
        if (volley != null) volley.MyVolleyQueueObj.stop();
        set(VolleyWebService.class, "instance", null);
        set(VMS3DB.class, "vms3DbSingleTonObj", null);
        set(VMS3DB.class, "dbHelperObj", null);
        set(VMS3DB.class, "databaseObj", null);
        set(SyncMasterData.class, "MyInstance", null);
        for (Field field : SyncMasterData.class.getDeclaredFields())
            if (field.getType() == long.class && java.lang.reflect.Modifier.isStatic(field.getModifiers())) field.setLong(null, 0);
        PubVar.AppSettings.AppPath = "";
        PubVar.AppSettings.AppContext = null;
        PubVar.AppSettings.SMSVerified = false;
        PubVar.AppSettings.MasterServiceSystemTableChecked = false;
        PubVar.AppSettings.MasterServiceCommandStack.clear();
        PubVar.CheckYkodeCss_Flag = false;
        PubVar.Profile.ProfileFound = false;
        PubVar.Profile.Reauthenticate = false;
        PubVar.Profile.checkMastertime = false;
        PubVar.Profile.AuthKey = "1111";
        PubVar.Profile.UserName = "";
        PubVar.Profile.TeacherId = 0;
        PubVar.Profile.MobileNo = null;
        PubVar.authentication = true;
    }

    private static boolean loginWaiting() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(ActivityLogin.class.getName() + "$")) return true;
        return false;
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // Runs the main looper until the condition holds, failing after the given seconds
    static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int tries = seconds * 20; !condition.getAsBoolean(); tries--) {
            assertTrue("timed out waiting for " + what, tries > 0);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    // Waits for the activity to start one of the given class
    static Intent expect(Activity from, Class<? extends Activity> type, int seconds) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), seconds, () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(type.getName())) started[0] = intent;
            return started[0] != null;
        });
        return started[0];
    }

    // The same, then creates it as the app would
    static <T extends Activity> T next(Activity from, Class<T> type, int seconds) throws InterruptedException {
        return Robolectric.buildActivity(type, expect(from, type, seconds)).setup().get();
    }

    // The phone has a camera app that answers ACTION_IMAGE_CAPTURE
    static void installCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    // A profile logged in with a number that skips the SMS, and the master data downloaded by the
    // sync's own downloads, without waiting on the sync screen's timer
    static void loggedInAndSynced() throws Exception {
        ActivityLoginTest.register("9000000001");
        waitFor("the profile", 20, () -> PubVar.Profile.ProfileFound);
        SyncMasterData sync = SyncMasterData.getInstance(PubVar.AppSettings.AppContext, 1);
        sync.StartThreadTagDownload(true);
        sync.StartThreadAppResource();
        sync.StartThreadAppMasterSync();
        sync.StartThreadDashBoardIconDownload();
        sync.StartThreadAppIconRemoveMapDownload();
        // Volley releases a request's followers on the main looper, so it runs while the downloads do
        for (Thread download : new Thread[]{sync.Thread_TagDownload, sync.Thread_ResourcesDownload, sync.Thread_SyncSettings,
                sync.Thread_DashBoardIconDownload, sync.Thread_AppIconRemoveMapDownload})
            waitFor("the downloads", 60, () -> !download.isAlive());
        sync.StartThreadResourceDownloadSync();
        waitFor("the resources", 20, () -> VMS3DB.getInstance(null).GetColValue("SELECT count(*) FROM APPRESOURCES WHERE SYNCFLAG = '0'").equals("0"));
    }
}
