/*
 * Shows a waiting screen while master data is downloaded, then moves on to the front page.
 * onCreate checks that the app is initialised, fetches the shared SyncMasterData for the teacher,
 * and hands over to SynMasterData_Activity. That method starts MasterServiceV3. If master tables
 * exist and no master-time check is pending, it goes straight to StartMain. Otherwise it sends the
 * WS_MasterTimeValues request, with SyncMasterDataObj.CallBackObj as the callback, and schedules
 * MyTask. MyTask polls fields of SyncMasterDataObj from the timer thread and posts all view work
 * to the UI thread. StartMain raises FlagCloseMyTask so the next tick cancels the task.
 */
package com.priletia.vmssupervisor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_SyncMasterData extends Activity implements View.OnClickListener
{
    WebView WebViewObj;
    static boolean FirstTime = true;
    /**
     * One Timer serves the whole life of the activity; once cancelled it cannot schedule again, so
     * each activity instance polls at most one started sequence.
     */
    Timer MyTimer = new Timer();
    TimerTask MyTaskObj = new MyTask();
    /**
     * Stays 0 until the time-values request is sent; MyTask measures its three-minute timeout from
     * this value.
     */
    long MastLastTimeValueCheckStartTime = 0;
    TextView showCount;
    TextView showSystemCount;
    TextView showUserCount;
    SyncMasterData SyncMasterDataObj=null;
    /**
     * Written by StartMain on the UI thread and read at the start of each MyTask tick on the timer
     * thread.
     */
    private boolean FlagCloseMyTask = false;
    /**
     * Makes the timeout warning in MyTask be posted at most once, although the task ticks every 5
     * seconds.
     */
    private boolean FlagCheckIfMasterTablesAreCreated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            // Returns before anything reads PubVar.Profile when initialisation is incomplete.
            if (PubVar.AppSettings.CheckAppInitialized(getApplicationContext()) == false) {
                Toast.makeText(this, "Error: Initialising Sync-Master. Please restart App. ",
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            else if (SyncMasterDataObj == null) {
                // Must be set before SynMasterData_Activity runs, because that method and MyTask
                // call into it without null checks.
                SyncMasterDataObj = SyncMasterData.getInstance(Activity_SyncMasterData.this,
                        PubVar.Profile.TeacherId);
            }
            SynMasterData_Activity();
        }catch (Exception error)
        {
            Toast.makeText(this,"Error: Starting Select Branch. " + error.toString(),Toast.LENGTH_LONG).show();
            finish();
        }
    }
    @Override
    public void onBackPressed() {
        // the polling ends with the screen, so it opens no front page later
        MyTimer.cancel();
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the timer thread from posting more view work for a destroyed
        // activity.
        MyTimer.cancel();
        super.onDestroy();
    }
    @Override
    public void onClick(View V) {
        // The ignore button on the config warning lets the user stop waiting and go on to the
        // front page.
        if (V.getId() == R.id.BtnConfigWarningIgnore)
        {
            StartMain();
        }

    }

    /**
     * Runs on the Timer's background thread, so reading views or calling UpdateProgressBars
     * happens only inside runOnUiThread.
     */
    private  class MyTask extends TimerTask {

        @Override
        public void run() {
            try {
                // StartMain sets this flag, so the first tick after leaving the screen cancels the
                // task instead of polling again.
                if (FlagCloseMyTask) {
                    this.cancel();
                    return;
                }
                // A positive end time on SyncMasterDataObj is the sign that the time-values
                // request has come back; until then only the timeout check below runs.
                if (SyncMasterDataObj.MastLastTimeValueCheckEndTime > 0)
                {
                    if (SyncMasterDataObj.LastTimeValues.size() > 0)  //size>0 when online process finishes
                    {
                        // CheckSystemTables runs on the timer thread. Its result is kept in
                        // MasterServiceSystemTableChecked and checkMastertime is cleared, so later
                        // ticks skip it unless either flag is reset.
                        if ((PubVar.AppSettings.MasterServiceSystemTableChecked == false) || (PubVar.Profile.checkMastertime == true)) {
                            PubVar.AppSettings.MasterServiceSystemTableChecked = SyncMasterDataObj.CheckSystemTables();
                            PubVar.Profile.checkMastertime = false;

                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSystemCount.setText(SyncMasterDataObj.LastTempTimeValue);
                                // Leaves only when all five system groups are complete and the
                                // system tables are checked; otherwise the next tick tries again.
                                if (UpdateProgressBars() && PubVar.AppSettings.MasterServiceSystemTableChecked) {
                                    String UpdateLastTimeQuery = "Update Setup set LASTSYNCTIME='%time%', LASTMASTERSYNCTIME='%time%'";
                                    // Both %time% placeholders, matched case-insensitively, get
                                    // the same current epoch-millisecond value, so the two sync
                                    // times are equal.
                                    UpdateLastTimeQuery = UpdateLastTimeQuery.replaceAll("(?i)%time%", String.valueOf(System.currentTimeMillis()));

                                    VMS3DB.getInstance(Activity_SyncMasterData.this).ExecuteQuery(UpdateLastTimeQuery);
                                    // The task is cancelled before StartMain so no later tick runs
                                    // this block a second time.
                                    MyTask.this.cancel();
                                    StartMain();

                                }
                            }
                        });

                    }
                    else //When LAstTime value not found
                        {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSystemCount.setText(SyncMasterDataObj.LastTempTimeValue);
                                // A row counts as not started when both download times are shorter
                                // than 5 characters, and as finished when both are longer than 5.
                                // A row with a length of exactly 5, or with one short and one long
                                // time, is in neither count.
                                String StartProcessCount = "Select " +
                                        "count(*) from APPMASTERSYNC where length(LASTPROCESSSTARTTIMEDOWNLOAD) < 5 and length(LASTPROCESSENDTIMEDOWNLOAD) < 5 ";

                                String FinishProcessCount = "Select " +
                                        "count(*) from APPMASTERSYNC where length(LASTPROCESSSTARTTIMEDOWNLOAD) > 5  and length(LASTPROCESSENDTIMEDOWNLOAD) > 5 ";

                                StartProcessCount = VMS3DB.getInstance(Activity_SyncMasterData.this).GetColValue(StartProcessCount);
                                FinishProcessCount = VMS3DB.getInstance(Activity_SyncMasterData.this).GetColValue(FinishProcessCount);

                                // Shown as "not started/finished"; with 3 waiting rows and 7 done,
                                // this reads "3/7".
                                showUserCount.setText(PubFun.IsNull(StartProcessCount) + "/" + PubFun.IsNull(FinishProcessCount));

                                // With a last master sync at 1,000,000 ms and a cutoff of 500,000
                                // ms, the warning shows once the clock passes 1,500,000, and
                                // polling goes on. Before that, the older data is still accepted
                                // and the app moves on.
                                if ((PubVar.Profile.LastMasterSyncTimeMilliSecond + PubVar.Profile.CutOffMilliSecondTime) < System.currentTimeMillis())
                                {
                                    LinearLayout ll = findViewById(R.id.LinerLayoutConfigWarning);
                                    ll.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    MyTask.this.cancel();
                                    StartMain();
                                }
                            }
                        });
                    }
                }
            else
                {
                    // 60 * 1000 * 3 = 180,000 ms, measured from the time this activity sent the
                    // time-values request.
                    if (MastLastTimeValueCheckStartTime + (60 * 1000 * 3) < System.currentTimeMillis()
                            && (FlagCheckIfMasterTablesAreCreated == false)
                            && SyncMasterDataObj.CheckIfMasterTablesAreCreated() == true)
                    {
                        // Set before the warning is posted so the later ticks, which still satisfy
                        // the time test, skip this block.
                        FlagCheckIfMasterTablesAreCreated = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout ll = findViewById(R.id.LinerLayoutConfigWarning);
                                ll.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
        } catch (Exception e)
            {
                // The exception is caught inside run, so the Timer thread survives and the next
                // tick still runs.
                Logger.log("error in MyTask [ViewChildList]" + e.toString(),true);
            }

        }
    }
    /**
     * Must run on the UI thread because it changes views. Each group swaps its spinner for a tick
     * only while the spinner is still visible, so repeated calls change nothing further. It
     * returns true only when all five keys are in SystemCheckCompleted.
     */
    private boolean UpdateProgressBars()
    {
        Boolean AllComplete = true;
        if (SyncMasterDataObj.SystemCheckCompleted.containsKey("TAGNAMES") == true)
        {
            if (findViewById(R.id.DownloadTagProgress).getVisibility() == View.VISIBLE) {
                findViewById(R.id.DownloadTagProgress).setVisibility(View.GONE);
                findViewById(R.id.DownloadTagTick).setVisibility(View.VISIBLE);
            }
        }
        else
            {
                AllComplete = false;
            }
        if (SyncMasterDataObj.SystemCheckCompleted.containsKey("APPMASTERSYNC") == true) {
            if (findViewById(R.id.DownloadSettingsProgress).getVisibility() == View.VISIBLE) {
                findViewById(R.id.DownloadSettingsProgress).setVisibility(View.GONE);
                findViewById(R.id.DownloadSettingsTick).setVisibility(View.VISIBLE);
            }
        } else
            {
                AllComplete = false;
            }

        // The resources group completes only when all three of its keys are present.
        if ((SyncMasterDataObj.SystemCheckCompleted.containsKey("APPRESOURCES") == true) &&
                (SyncMasterDataObj.SystemCheckCompleted.containsKey("APPRESOURCESSYNC") == true)
                && (SyncMasterDataObj.SystemCheckCompleted.containsKey("DASHBOARDICONS") == true)) {
            if (findViewById(R.id.DownloadResourceProgress).getVisibility() == View.VISIBLE) {
                findViewById(R.id.DownloadResourceProgress).setVisibility(View.GONE);
                findViewById(R.id.DownloadResourceTick).setVisibility(View.VISIBLE);
            }
        }
        else
        {
            AllComplete = false;
        }


        return AllComplete;
    }

    /**
     * Shows a dialog that the user cannot cancel by tapping outside; its OK button has no action
     * beyond closing it.
     */
    private void ShowMessage(String Title,String Body)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Title)
                .setMessage(Body)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Called from onClick and from MyTask's UI runnables. Setting the flag first makes any tick
     * already queued on the timer cancel itself.
     */
    private void StartMain()
    {
        FlagCloseMyTask = true;
        Intent FrontPage = new Intent(Activity_SyncMasterData.this, Activity_FrontPage.class);
        startActivity(FrontPage);
        finish();
    }


    private void SynMasterData_Activity()
    {
        try {

            // The service is started on every pass, before the profile is checked.
            Intent MasterService = new Intent(Activity_SyncMasterData.this, MasterServiceV3.class);
            startService(MasterService);
            FirstTime = false;
            VMS3DB.getInstance(Activity_SyncMasterData.this);
            // Cleared so this session's own check must mark the system tables again.
            PubVar.AppSettings.MasterServiceSystemTableChecked = false;
            boolean MasterTablesCreated = false;

            if (PubVar.Profile.ProfileFound) {

                MasterTablesCreated = SyncMasterDataObj.CheckIfMasterTablesAreCreated();
                if (MasterTablesCreated == true && PubVar.Profile.checkMastertime == false) //Table Already Created, no need to check system data
                {
                    PubVar.AppSettings.MasterServiceSystemTableChecked = true;
                    StartMain();
                }
                else if (MasterTablesCreated == true && PubVar.Profile.checkMastertime == false) {
                    Toast.makeText(this, "Closing App. Re-Authentication Required", Toast.LENGTH_LONG).show();
                    PubVar.Profile.Reauthenticate = true;
                    PubVar.Profile.Authentication = true;
                    PubVar.Profile.checkMastertime = true;
                    finish();
                }
                else
                    {
                    // The layout and the two count views are set only on this waiting path, and
                    // MyTask is scheduled only here, so the views exist before any tick uses them.
                    setContentView(R.layout.activity_syncmasterdata);
                    showSystemCount = findViewById(R.id.showSystemCount);
                    showUserCount = findViewById(R.id.showUserCount);

                        HashMap<String, String> Params = new HashMap<String, String>();
                        Params.put("TEACHERID", String.valueOf(PubVar.Profile.TeacherId));
                        Params.put("AUTHKEY", PubVar.Profile.AuthKey);
                        // The apptype value is "base," followed by PubVar.getAppTypes.
                        Params.put("apptype", "base," + PubVar.getAppTypes(this));

                        // Recorded just before the request is sent, so the three-minute timeout
                        // counts from the send.
                        MastLastTimeValueCheckStartTime = System.currentTimeMillis();
                        VolleyWebService.getInstance(Activity_SyncMasterData.this).FutureWebService(Params, null, "WS_MasterTimeValues", this, SyncMasterDataObj.CallBackObj);
                        MyTaskObj = new MyTask();
                        // The first tick runs after 1 second and then every 5 seconds.
                        MyTimer.schedule(MyTaskObj, 1000, 5000);

                }
            }
            else
                {
                    // Without a profile there is no teacher or auth key to sync with, so the user
                    // is sent back to the login screen.
                    Toast.makeText(this, "Re-Login Again. Not Logged in", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(this, ActivityLogin.class);
                    startActivity(i);
                    finish();
            }
        }
        catch (Exception ee) {
            Toast.makeText(this, "Error " + ee.toString(), Toast.LENGTH_LONG).show();
            Logger.log("[FragmentHomework] *ERROR* IN $onCreateView$ :: error = " + ee.toString(), true);
        }
    }
}
