/*
 * Drives the front page activity under Robolectric and checks three things: what its WebView
 * loads, what its buttons start, and how its WebViewClient answers each kind of link. Every test
 * starts logged in with master data synced. The helpers read the generated TagName.html from
 * AppHtmlPath, read the last URL the WebView was given, and hand links straight to
 * shouldOverrideUrlLoading. Most assertions read static state in PubVar, and each started intent
 * is popped in turn, so the order of follow calls inside a test matters.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// Jobs 5 and 6: the front page, its buttons, and the links of the local tag pages
@RunWith(RobolectricTestRunner.class)
public class ActivityFrontPageTest {
    /**
     * A JUnit rule field is created again for every test, so each test gets fresh server records,
     * and edits to the web server's master rows last only for that test.
     */
    @Rule
    public final TestApp.Servers servers = new TestApp.Servers();

    @Before
    public void start() throws Exception {
        // Runs before every test, so each one starts with a saved profile and master data already
        // downloaded.
        TestApp.loggedInAndSynced();
    }

    /**
     * Reads the file as last written on disk. Assertions therefore see the page's current content,
     * not just the URL the WebView was told to load.
     */
    static String page() throws Exception {
        return new String(Files.readAllBytes(new File(PubVar.AppSettings.AppHtmlPath, "TagName.html").toPath()));
    }

    static String shown(Activity_FrontPage front) {
        // Robolectric's WebView renders nothing, so the shadow's last loaded URL is the only
        // record of what the page showed, including javascript: URLs.
        return shadowOf((WebView) front.findViewById(R.id.mytag)).getLastLoadedUrl();
    }

    // The front page showing the table list, whose links run under the bridge
    static Activity_FrontPage tableList() {
        Activity_FrontPage front = Robolectric.setupActivity(Activity_FrontPage.class);
        // Pressing the sync-master button writes TagName.html and loads it. Relative links
        // followed later resolve against that file.
        front.findViewById(R.id.btnSyncMaster).performClick();
        return front;
    }

    // Follows a link of the shown page as the WebView would, relative ones against the page's file
    static void follow(Activity_FrontPage front, String url) {
        WebView web = front.findViewById(R.id.mytag);
        if (url.startsWith("?")) url = "file://" + PubVar.AppSettings.AppHtmlPath + "/TagName.html" + url;
        // The client's return value is ignored; tests check only its side effects on the page,
        // PubVar, started intents and dialogs.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    static Intent started(Activity activity) {
        // Pops the next started activity, so successive calls in one test see successive launches
        // in the order they happened.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void frontPageLoadsTheWebLoginAndItsButtonsWork() throws Exception {
        Activity_FrontPage front = Robolectric.setupActivity(Activity_FrontPage.class);
        // Before any button is pressed, the WebView shows the login URL built from the stored
        // mobile number and the current AuthKey, with logintype S.
        assertEquals("https://school-service.example/login.asp?username=9000000001&key=" + PubVar.Profile.AuthKey + "&logintype=S", shown(front));

        front.findViewById(R.id.btnSyncMaster).performClick();
        assertEquals("file://" + PubVar.AppSettings.AppHtmlPath + "/TagName.html", shown(front));
        assertTrue(page().contains("<a href='?page=APK_FMPERF_ViewTable&TABLE=TAGNAMES'>TAGNAMES</a>"));
        // The sync also writes jquery.js into AppHtmlPath beside the page.
        assertTrue(new String(Files.readAllBytes(new File(PubVar.AppSettings.AppHtmlPath, "jquery.js").toPath())).contains("jQuery"));

        front.findViewById(R.id.btnCreateTag).performClick();
        assertEquals(Activity_SyncMasterData.class.getName(), started(front).getComponent().getClassName());
        // The create-tag button opens the sync screen and also raises checkMastertime in the
        // shared profile.
        assertTrue(PubVar.Profile.checkMastertime);
    }

    @Test
    public void syncTagsQueuesDownloadsThatTheServiceRuns() throws Exception {
        // Parsing the row's text makes an independent copy of tag row 4, so changing it leaves the
        // original row intact. The copy is then appended as tag 6 named APK_New.
        JSONObject tag = new JSONObject(servers.web.master.getJSONObject("TAGNAMES").getJSONArray("rows").getJSONObject(4).toString());
        servers.web.master.getJSONObject("TAGNAMES").getJSONArray("rows").put(tag.put("TAGNAME", "APK_New").put("TAGID", 6));
        Robolectric.setupActivity(Activity_FrontPage.class).findViewById(R.id.btnSyncTag).performClick();
        // At this point the three commands are only queued, in this order, on the shared stack.
        assertEquals(Arrays.asList("TAGNAMES", "APPMASTERSYNC", "APPRESOURCES"), PubVar.AppSettings.MasterServiceCommandStack);

        // Starting a command on the service is what runs the queued downloads.
        Robolectric.buildService(MasterServiceV3.class).create().startCommand(0, 1);
        TestApp.waitFor("the new tag", 20, () -> VMS3DB.getInstance(null).GetColValue("SELECT TAGNAME FROM TAGNAMES WHERE TAGID = 6").equals("APK_New"));
        // The stack is empty once the service has run every queued command.
        assertTrue(PubVar.AppSettings.MasterServiceCommandStack.isEmpty());
    }

    @Test
    public void eachKindOfLinkReachesItsResult() throws Exception {
        Activity_FrontPage front = tableList();
        // Gives branch 1 icon and banner values, so the dashboard link has something to copy into
        // the profile and the session.
        VMS3DB.getInstance(null).ExecuteQuery("UPDATE BRANCH SET BRANCHICONWEBPATH = 'https://school-service.example/north.png', BRANCHBANNERLOCALPATH = '/data/north.png' WHERE BRANCHID = '1'");
        // Choosing branch 1 rewrites TagName.html as that branch's dashboard.
        follow(front, "?page=apk_teacher_dashboard&BRANCHID=1");
        assertEquals("1", PubVar.Profile.BranchID);
        assertEquals("https://school-service.example/north.png", PubVar.Profile.BRANCHICONWEBPATH);
        assertEquals("/data/north.png", front.YkodeObj.getSession("S_BRANCHBANNERPATH"));
        assertTrue(page().contains("North Zone"));
        assertTrue(page().contains("New Road Complaint"));
        assertFalse(page().contains("Retired Report"));
        // The help link on the dashboard is rewritten as a preview link with an absolute file URL
        // under AppHtmlPath.
        assertTrue(page().contains("page=preview&file=file://" + PubVar.AppSettings.AppHtmlPath + "/help.html"));

        follow(front, "vms://app?page=new_complaints&complaintid=11&complaintname=Road&zoneid=3");
        Intent complaint = started(front);
        assertEquals(ActivityNewComplaint.class.getName(), complaint.getComponent().getClassName());
        assertEquals("Road", complaint.getStringExtra("complaintname"));
        assertEquals("11", complaint.getStringExtra("complaintid"));
        assertEquals("3", complaint.getStringExtra("zoneid"));

        follow(front, "vms://app?page=preview&file=/data/help.html");
        Intent preview = started(front);
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals("file:///data/help.html", preview.getDataString());
        assertEquals("text/html", preview.getType());

        follow(front, "vms://app?page=SENDEMAIL");
        // The email link starts a chooser, so the ACTION_SEND intent is found inside its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) started(front).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        follow(front, "vms://app?page=APK_ComplaintCount");
        // A data request does not open a screen. Instead it loads a javascript call into the same
        // WebView, with the page name in lower case and the count as text: 0 here, since no
        // complaint has been saved.
        assertEquals("javascript:callbackfromandroid('apk_complaintcount','Complaints saved: 0');", shown(front));

        follow(front, "web://reports.asp");
        Intent web = started(front);
        assertEquals(ShowMyWebContent.class.getName(), web.getComponent().getClassName());
        assertEquals("https://school-service.example/login.asp?username=9000000001&key=" + PubVar.Profile.AuthKey + "&target=reports.asp", web.getStringExtra("url"));

        follow(front, "link://school-service.example/files/help.html");
        assertEquals("https://school-service.example/files/help.html", started(front).getStringExtra("url"));

        follow(front, "tel:04000000000");
        Intent dial = started(front);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:04000000000", dial.getDataString());

        // The text after "alert:" is split at '#': "About" becomes the title and the rest becomes
        // the message.
        follow(front, "alert:About#VMS Supervisor field app");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About", shadowOf(alert).getTitle().toString());
        assertEquals("VMS Supervisor field app", shadowOf(alert).getMessage().toString());

        follow(front, "http://school-service.example/login.asp?page=login");
        // An http link to the login page reloads the logged-in login URL in place instead of
        // starting a screen.
        assertEquals("https://school-service.example/login.asp?username=9000000001&key=" + PubVar.Profile.AuthKey + "&logintype=S", shown(front));
    }

    @Test
    public void settingsLinksOpenTheSyncScreen() throws Exception {
        Activity_FrontPage front = tableList();
        follow(front, "vms://app?page=downloadallsettings");
        assertEquals(Activity_SyncMasterData.class.getName(), started(front).getComponent().getClassName());
        // The settings download both raises checkMastertime and finishes the front page.
        assertTrue(PubVar.Profile.checkMastertime && front.isFinishing());

        // A fresh front page is needed because the first one is finishing.
        front = tableList();
        follow(front, "vms://app?page=Syncresources");
        // Syncresources queues the same three commands as the sync-tag button, then opens the sync
        // screen.
        assertEquals(Arrays.asList("TAGNAMES", "APPMASTERSYNC", "APPRESOURCES"), PubVar.AppSettings.MasterServiceCommandStack);
        assertEquals(Activity_SyncMasterData.class.getName(), started(front).getComponent().getClassName());
    }

    @Test
    public void attachingShowsThePageAgainWithTheResult() throws Exception {
        Activity_FrontPage front = tableList();
        follow(front, "?page=apk_teacher_dashboard&BRANCHID=1");
        // With the page deleted, the later "North Zone" check can only pass if the page is written
        // again after the result arrives.
        new File(PubVar.AppSettings.AppHtmlPath, "TagName.html").delete();
        follow(front, "vms://app?page=ATTACH&TRANID=DASH1&FILECATEGORY=PHOTO&INTENTTYPE=GALLERY");
        Intent attach = shadowOf(front).getNextStartedActivityForResult().intent;
        assertEquals(AttachFiles.class.getName(), attach.getComponent().getClassName());
        assertEquals("GALLERY", attach.getStringExtra("FILETYPE"));
        assertEquals("DASH1", attach.getStringExtra("TRANID"));
        assertEquals("PHOTO", attach.getStringExtra("FILECATEGORY"));

        // Receiving RESULT_OK rewrites the current dashboard page.
        shadowOf(front).receiveResult(attach, Activity.RESULT_OK, new Intent().putExtra("FILEPATH", "/sent/a.jpg"));
        assertTrue(page().contains("North Zone"));
    }

    @Test
    public void pagesKeepABackStack() throws Exception {
        Activity_FrontPage front = tableList();
        follow(front, "?page=APK_FMPERF_ViewTable&TABLE=TAGNAMES");
        follow(front, "?page=apk_teacher_dashboard&BRANCHID=1");
        // The two pages visited after the table list leave two entries.
        assertEquals(2, front.BackNavigationStack.size());
        follow(front, "?page=APK_FMPERF_ViewTable&TABLE=BRANCH");
        // A ViewTable link with a different TABLE does not push a third entry. The stack drops
        // back to one entry, and that entry's second element holds the new query.
        assertEquals(1, front.BackNavigationStack.size());
        assertEquals("page=APK_FMPERF_ViewTable&TABLE=BRANCH", front.BackNavigationStack.peek()[1]);
        assertTrue(page().contains("South Zone"));

        // An unknown branch 9 neither adds an entry nor changes the selected branch, which stays
        // "1".
        follow(front, "?page=apk_teacher_dashboard&BRANCHID=9");
        assertEquals(1, front.BackNavigationStack.size());
        assertEquals("1", PubVar.Profile.BranchID);
    }
}
