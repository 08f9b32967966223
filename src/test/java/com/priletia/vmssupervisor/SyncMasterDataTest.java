/*
 * Tests the master data sync that follows login, against test servers that the Servers rule starts
 * for each test. Most tests log in through ActivityLoginTest.register, wait for the login screen
 * to start Activity_SyncMasterData, and then check what it writes to VMS3DB and which activity it
 * opens next. Other tests call SyncMasterData's download threads directly and wait for them to
 * finish. The no-answer tests stop the web server and start it again in a finally block, so it is
 * running again whatever the outcome.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Job 4: the master data sync after login
@RunWith(RobolectricTestRunner.class)
public class SyncMasterDataTest {
    /**
     * Before each test this rule resets the app's statics and starts the servers, and it stops
     * them afterwards. servers.web holds the master rows that the downloads read, and tests edit
     * those rows to simulate changes on the server.
     */
    @Rule
    public final TestApp.Servers servers = new TestApp.Servers();

    // Logs in with a number that skips the SMS; the home screen it opens starts the sync
    static Activity_SyncMasterData loggedIn() throws Exception {
        ActivityLogin login = ActivityLoginTest.register("9000000001");
        // Waits up to 20 seconds for the login screen to start the sync screen, then creates that
        // screen, whose setup starts the sync.
        return TestApp.next(login, Activity_SyncMasterData.class, 20);
    }

    static String value(String sql) {
        // Returns the first column of the result as a string, so counts and ids are compared as
        // text.
        return VMS3DB.getInstance(null).GetColValue(sql);
    }

    @Test
    public void firstSyncFillsTheMasterTablesAndOpensTheFrontPage() throws Exception {
        Activity_SyncMasterData sync = loggedIn();
        // The first sync gets up to 90 seconds to download everything and open the front page.
        TestApp.next(sync, Activity_FrontPage.class, 90);
        // The expected numbers follow the web server's master rows: five tags, two resources,
        // fourteen icons and one removal mapping.
        assertEquals("5", value("SELECT max(TAGID) FROM TAGNAMES"));
        assertEquals("2", value("SELECT count(*) FROM APPRESOURCES WHERE SYNCFLAG = '1'"));
        assertEquals("1", value("SELECT count(*) FROM APPMASTERSYNC"));
        assertEquals("14", value("SELECT count(*) FROM DASHBOARDICONS"));
        assertEquals("14", value("SELECT ICONID FROM ICONREMOVEMAP"));
        assertEquals("North Zone", value("SELECT BRANCHNAME FROM BRANCH WHERE BRANCHID = '1'"));
        // The resource download saves its files under AppHtmlPath.
        assertTrue(new File(PubVar.AppSettings.AppHtmlPath, "help.html").isFile());
        for (int tick : new int[]{R.id.DownloadTagTick, R.id.DownloadSettingsTick, R.id.DownloadResourceTick})
            assertEquals(View.VISIBLE, sync.findViewById(tick).getVisibility());
        assertTrue(Long.parseLong(value("SELECT LASTMASTERSYNCTIME FROM SETUP")) > 0);
        // On completion the same positive time is written to both LASTMASTERSYNCTIME and
        // LASTSYNCTIME.
        assertEquals(value("SELECT LASTMASTERSYNCTIME FROM SETUP"), value("SELECT LASTSYNCTIME FROM SETUP"));

        // a row added on the server arrives on the resync that the front page asks for a while
        // later, when the download's one-minute guard has passed
        SyncMasterData.AppDashBoardSyncLastTime = 0;
        // Zeroing the static and instance start times lifts the one-minute guard at once, with no
        // need to wait it out.
        SyncMasterData.getInstance().Thread_DashBoardIconStartTime = 0;
        // The row is copied through toString, so editing the copy leaves the first row unchanged.
        JSONObject icon = new JSONObject(servers.web.master.getJSONObject("DASHBOARDICONS").getJSONArray("rows").getJSONObject(0).toString());
        servers.web.master.getJSONObject("DASHBOARDICONS").getJSONArray("rows").put(icon.put("ICONID", "15").put("ICONNAME", "Added").put("TIMEVALUE", 15));
        // With checkMastertime set, the new sync screen asks the server again even though the
        // tables are already filled.
        PubVar.Profile.checkMastertime = true;
        Activity_SyncMasterData resync = org.robolectric.Robolectric.setupActivity(Activity_SyncMasterData.class);
        TestApp.next(resync, Activity_FrontPage.class, 60);
        assertEquals("Added", value("SELECT ICONNAME FROM DASHBOARDICONS WHERE ICONID = '15'"));
    }

    @Test
    public void withTheTablesPresentTheFrontPageOpensAtOnce() throws Exception {
        TestApp.next(loggedIn(), Activity_FrontPage.class, 90);
        Activity_SyncMasterData again = org.robolectric.Robolectric.setupActivity(Activity_SyncMasterData.class);
        // After a full sync, a fresh sync screen starts the front page during setup, without any
        // looper idling.
        assertEquals(Activity_FrontPage.class.getName(), org.robolectric.Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadsUpdateKnownRowsReplaceTagsAndInsertNewRows() throws Exception {
        // With no login screen involved, app settings are initialised here before the sync object
        // is created.
        PubVar.AppSettings.InitializeAppSettings(RuntimeEnvironment.getApplication());
        SyncMasterData sync = SyncMasterData.getInstance(RuntimeEnvironment.getApplication(), 1);
        sync.StartThreadAppIconRemoveMapDownload();
        // Each download runs on its own thread, and the test waits until that thread is no longer
        // alive.
        TestApp.waitFor("the download", 20, () -> !sync.Thread_AppIconRemoveMapDownload.isAlive());
        sync.StartThreadTagDownload(true);
        TestApp.waitFor("the download", 20, () -> !sync.Thread_TagDownload.isAlive());

        JSONArray removed = servers.web.master.getJSONObject("ICONREMOVEMAP").getJSONArray("rows");
        removed.getJSONObject(0).put("LICENSENAME", "premium").put("TVALUE", 2);
        // The first removal row is changed in place, and a second row with a new ICONREMOVEID and
        // ICONID 13 is added after it.
        removed.put(new JSONObject(removed.getJSONObject(0).toString()).put("ICONREMOVEID", "2").put("ICONID", "13").put("TVALUE", 3));
        JSONArray tags = servers.web.master.getJSONObject("TAGNAMES").getJSONArray("rows");
        // The sixth tag copies the fifth, APK_ComplaintCount, with a new template and TAGID 6.
        tags.put(new JSONObject(tags.getJSONObject(4).toString()).put("TAGTEMPLATE", "Saved: %%CNT%%").put("TAGID", 6));
        // Zeroing this start time lets the icon-removal download run again straight away.
        sync.Thread_AppIconRemoveMapDownloadStartTime = 0;
        sync.StartThreadAppIconRemoveMapDownload();
        TestApp.waitFor("the download", 20, () -> !sync.Thread_AppIconRemoveMapDownload.isAlive());
        sync.StartThreadTagDownload(true);
        TestApp.waitFor("the download", 20, () -> !sync.Thread_TagDownload.isAlive());

        // The known row is updated to premium/2 and the new row is inserted, with ICONREMOVEID
        // stored as ICONREMOVEMAPID and TVALUE as TIMEVALUE.
        assertEquals("1:14:premium:2|2:13:premium:3", value("SELECT group_concat(ICONREMOVEMAPID || ':' || ICONID || ':' || LICENSENAME || ':' || TIMEVALUE, '|') FROM (SELECT * FROM ICONREMOVEMAP ORDER BY ICONREMOVEMAPID)"));
        assertEquals("1|Saved: %%CNT%%|6", value("SELECT count(*) || '|' || TAGTEMPLATE || '|' || TAGID FROM TAGNAMES WHERE TAGNAME = 'APK_ComplaintCount'"));
        // A tag with the same TAGNAME replaces the stored row instead of adding one, so the count
        // stays at five while that row now has TAGID 6.
        assertEquals("5", value("SELECT count(*) FROM TAGNAMES"));
    }

    @Test
    public void anEmptyTableOrAnUnreadableServerValueLeavesTheSyncOpen() throws Exception {
        PubVar.AppSettings.InitializeAppSettings(RuntimeEnvironment.getApplication());
        SyncMasterData sync = SyncMasterData.getInstance(RuntimeEnvironment.getApplication(), 1);
        // DASHBOARDICONS is left empty, so the check that the master tables are filled fails even
        // though three other tables hold a row.
        VMS3DB.getInstance(RuntimeEnvironment.getApplication()).ExecuteMultipleQuery("INSERT INTO TAGNAMES (TAGID) VALUES (1)##INSERT INTO APPRESOURCES (TIMEVALUE) VALUES (1)##INSERT INTO APPMASTERSYNC DEFAULT VALUES", "##");
        assertFalse(sync.CheckIfMasterTablesAreCreated());
        sync.LastTimeValues.put("TAGNAMES", "1");
        // An empty last time for APPRESOURCES is a value the check cannot read, and
        // CheckSystemTables answers false instead of throwing.
        sync.LastTimeValues.put("APPRESOURCES", "");
        assertFalse(sync.CheckSystemTables());

        PubVar.saveAppTypeData(new JSONObject("{\"APPTYPES\": [{\"APPCODE\": \"roads\", \"APPNAME\": \"Roads\", \"APPICONPATH\": \"\", \"APPDESCRIPTION\": \"\"}]}"));
        // With a single saved app type, the result is just its APPCODE.
        assertEquals("roads", PubVar.getAppTypes(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void webRequestsAnswerOnTheMainThreadKeepTheCallersValuesAndReportFailedSaves() throws Exception {
        VolleyWebService web = VolleyWebService.getInstance(RuntimeEnvironment.getApplication());
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobileno", "O'Neil");
        Thread[] answeredOn = new Thread[1];
        web.FutureWebService(params, null, "https://school-service.example/webservice.asp?page=ws_supervisor_login", RuntimeEnvironment.getApplication(),
                (page, response, code, data) -> answeredOn[0] = Thread.currentThread());
        TestApp.waitFor("the answer", 20, () -> answeredOn[0] != null);
        assertEquals(Looper.getMainLooper().getThread(), answeredOn[0]);
        // The caller's map is left unchanged, quote included.
        assertEquals("O'Neil", params.get("mobileno"));

        int[] saved = {-1};
        web.ImageWebService("https://school-service.example/files/help.html", new HashMap<String, String>(), "/proc/none", RuntimeEnvironment.getApplication(),
                (file, location, code, data) -> saved[0] = code);
        TestApp.waitFor("the download", 20, () -> saved[0] != -1);
        // /proc/none cannot be written, so the save fails and the callback receives FAIL as its
        // code.
        assertEquals(VolleyWebService.FAIL, saved[0]);
    }

    // Logs in, then stops the web service stand-in before the home screen asks it
    Activity_SyncMasterData withoutAnswer(long lastMasterSync) throws Exception {
        ActivityLogin login = ActivityLoginTest.register("9000000001");
        TestApp.waitFor("the profile", 20, () -> PubVar.Profile.ProfileFound);
        // Sets the stored age of the last sync, then reloads the profile so the sync screen sees
        // that age.
        VMS3DB.getInstance(null).ExecuteQuery("UPDATE SETUP SET LASTMASTERSYNCTIME = ?", new Object[]{lastMasterSync});
        PubVar.Profile.GetProfileInfo(login);
        // With the web server stopped, no request from the sync screen gets an answer.
        servers.web.stop();
        return TestApp.next(login, Activity_SyncMasterData.class, 20);
    }

    @Test
    public void withoutAnAnswerAnOldSyncShowsTheWarning() throws Exception {
        try {
            // 259200000 ms is three days, and one second more makes the last sync old enough for
            // the warning.
            Activity_SyncMasterData sync = withoutAnswer(System.currentTimeMillis() - 259200000L - 1000);
            View warning = sync.findViewById(R.id.LinerLayoutConfigWarning);
            TestApp.waitFor("the warning", 20, () -> warning.getVisibility() == View.VISIBLE);
            // Ignore dismisses the warning and goes on to the front page within five seconds.
            sync.findViewById(R.id.BtnConfigWarningIgnore).performClick();
            TestApp.next(sync, Activity_FrontPage.class, 5);
        } finally {
            servers.web.start();
        }
    }

    @Test
    public void backEndsThePolling() throws Exception {
        try {
            // One minute inside the three-day limit, so no warning is due, and back is pressed
            // while the screen is still polling.
            Activity_SyncMasterData sync = withoutAnswer(System.currentTimeMillis() - 259200000L + 60000);
            sync.onBackPressed();
            Thread.sleep(7000);
            // Seven real seconds pass before the looper runs, and by then the screen must still
            // have started nothing.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(sync).getNextStartedActivity());
        } finally {
            servers.web.start();
        }
    }

    @Test
    public void withNoAnswerInThreeMinutesTheWarningShows() throws Exception {
        ActivityLogin login = ActivityLoginTest.register("9000000001");
        TestApp.waitFor("the profile", 20, () -> PubVar.Profile.ProfileFound);
        // All four master tables hold a row, and checkMastertime makes the screen ask the server
        // anyway.
        VMS3DB.getInstance(null).ExecuteMultipleQuery("INSERT INTO TAGNAMES (TAGID) VALUES (1)##INSERT INTO APPRESOURCES (TIMEVALUE) VALUES (1)##INSERT INTO APPMASTERSYNC DEFAULT VALUES##INSERT INTO DASHBOARDICONS DEFAULT VALUES", "##");
        PubVar.Profile.checkMastertime = true;
        servers.web.stop();
        // the web service takes the request and never answers
        try (ServerSocket silent = new ServerSocket(443)) {
            Activity_SyncMasterData sync = TestApp.next(login, Activity_SyncMasterData.class, 20);
            // Moving the check's start time back three minutes makes the wait look expired, so no
            // real three-minute wait is needed.
            sync.MastLastTimeValueCheckStartTime -= 3 * 60 * 1000;
            View warning = sync.findViewById(R.id.LinerLayoutConfigWarning);
            TestApp.waitFor("the warning", 20, () -> warning.getVisibility() == View.VISIBLE);
        } finally {
            servers.web.start();
        }
    }

    @Test
    public void withoutAnAnswerARecentSyncGoesOn() throws Exception {
        try {
            Activity_SyncMasterData sync = withoutAnswer(System.currentTimeMillis() - 259200000L + 60000);
            TestApp.next(sync, Activity_FrontPage.class, 20);
            // With a recent sync the screen moves on without an answer, and the warning stays
            // hidden.
            assertFalse(sync.findViewById(R.id.LinerLayoutConfigWarning).isShown());
        } finally {
            servers.web.start();
        }
    }
}
