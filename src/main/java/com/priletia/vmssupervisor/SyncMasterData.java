/*
 * Keeps the local master tables (tag names, app resources, master sync settings, icon remove map
 * and dashboard icons) in step with last time values that a web-service response supplies.
 * CallBackObj stores those server values in LastTimeValues and clears SystemCheckCompleted.
 * CheckSystemTables then compares each table's local maximum against them in a fixed order: it
 * marks matches as done and, for each mismatch, starts a background download thread, throttled per
 * table. Each Start method refuses to overlap a running or recent thread and hands
 * SyncData.DownLoadDataFromServer the SQL templates for one table. Resources still flagged
 * unsynced are applied as SQL batches or file downloads, and FileDownloadCallBackObj sets their
 * flag once a download succeeds.
 */
package com.priletia.vmssupervisor;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * A single instance holds all check state; it is created by getInstance(Con, nonzero) and fetched
 * afterwards with getInstance().
 */
public class SyncMasterData {

    /**
     * The context goes into a static field that every thread and callback below reads, and
     * SyncData is built from the same context.
     */
    private SyncMasterData(Context Con) {
        ContextObj = Con;
        SyncDataObj = new SyncData(Con);
    }

    /**
     * Only a nonzero Initialising can create the instance, and only the first such call does. With
     * zero it returns whatever exists, so getInstance(ctx, 0) made before any nonzero call returns
     * null.
     */
    public static SyncMasterData getInstance(Context Con, int Initialising)//Singleton Method
    {
        if (Initialising != 0) {
            if (MyInstance == null) {
                MyInstance = new SyncMasterData(Con);
            }
        }
        return MyInstance;//return object.
    }

    /**
     * Returns null until getInstance(Con, nonzero) has run once.
     */
    public static SyncMasterData getInstance()//Singleton Method
    {
        return MyInstance;
    }

    private static SyncMasterData MyInstance;
    private static Context ContextObj;
    static long AppBranchSyncLastTime;
    static long AppClassDivSyncLastTime;
    static long AppGroupMasterSyncLastTime;
    static long AppChildSyncLastTime;
    /**
     * The times read by CheckSystemTables are not-before moments for launching each table's
     * download. A launch pushes the time 40 s ahead (30 s for dashboard icons). Being static, they
     * are shared process-wide.
     */
    static long AppResourcesLastTime;
    static long AppTagNameLastTime;
    static long AppDashBoardSyncLastTime;
    static long AppIconremovemapSyncLastTime;
    static long AppResourcesDownloadLastTime;
    static long AppSyncMasterLastTime;

    /**
     * Server-reported values keyed by table name, written only by CallBackObj. While a key is
     * absent, the checks that read it cannot succeed.
     */
    Hashtable<String, String> LastTimeValues = new Hashtable<String, String>();
    /**
     * Keys of tables already found current. A present key makes CheckSystemTables skip that table
     * until CallBackObj clears the map on a new successful response.
     */
    Hashtable<String, String> SystemCheckCompleted = new Hashtable<String, String>();
    SyncData SyncDataObj = null;
    long MastLastTimeValueCheckStartTime = 0;
    /**
     * CallBackObj stamps the end time after every response, whether it succeeded or not.
     */
    long MastLastTimeValueCheckEndTime = 0;
    /**
     * Describes the last table compared, as "label:local:server", e.g. "Pages:120:125".
     * CheckSystemTables resets it at the start of each pass.
     */
    public String LastTempTimeValue = "";

    // Each table is compared with the server's last time value; a pending download clears the result.
    public boolean CheckSystemTables() {
        // Any mismatch or exception turns this false. The tag and resource checks run on every
        // pass, but each later check runs only while it is still true, so a stale earlier table
        // holds back all the ones after it.
        boolean MasterChkCompleted = true;
        try {

            VMS3DB DBObj = VMS3DB.getInstance(ContextObj);

            LastTempTimeValue = "";

            // Tag names are compared on max(Tagid) rather than a time value, and unlike the other
            // tables there is no escape for a server value of zero or below.
            if (SystemCheckCompleted.containsKey("TAGNAMES") == false) {
                String Value = DBObj.GetColValue("SELECT max(Tagid) cnt FROM tagnames");
                LastTempTimeValue = "Pages:" + Value + ":" + LastTimeValues.get("TAGNAMES");
                // If the server value is absent, equalsIgnoreCase(null) returns false, so the
                // table counts as stale and a download is attempted.
                if (Value.equalsIgnoreCase(LastTimeValues.get("TAGNAMES"))) {
                    SystemCheckCompleted.put("TAGNAMES", "1");
                } else {
                    MasterChkCompleted = false;
                    // Throttle: a check at t=100000 ms launches the download and sets the next
                    // allowed time to 140000. Checks before then only report false.
                    // StartThreadTagDownload adds its own 60 s guard on top.
                    if (AppTagNameLastTime < System.currentTimeMillis()) {
                        AppTagNameLastTime = System.currentTimeMillis() + (40 * 1000);
                        Logger.Console("Trying To Start Thread: TagDownload");
                        StartThreadTagDownload(false);
                    }
                }
            }

            if (SystemCheckCompleted.containsKey("APPRESOURCES") == false) {
                String Value = DBObj.GetColValue("SELECT max(TimeValue) cnt FROM appresources");
                LastTempTimeValue = "Resources:" + Value + ":" + LastTimeValues.get("APPRESOURCES");
                // A server value of zero or below counts as done, e.g. local "57" against server
                // "0", so an empty server set forces no download. A missing server value makes
                // Long.parseLong throw, which the catch turns into a false result.
                if (Value.equalsIgnoreCase(LastTimeValues.get("APPRESOURCES")) || Long.parseLong(LastTimeValues.get("APPRESOURCES")) <= 0) {
                    SystemCheckCompleted.put("APPRESOURCES", "1");
                } else {
                    MasterChkCompleted = false;
                    if (AppResourcesLastTime < System.currentTimeMillis()) {
                        AppResourcesLastTime = System.currentTimeMillis() + (40 * 1000);
                        Logger.Console("Trying To Start Thread: AppResources");
                        StartThreadAppResource();
                    }
                }
            }

            // Runs only once tags and resources are current. It counts downloaded rows still
            // flagged syncflag=0, that is, resources not yet applied, and finishes only when none
            // remain.
            if (SystemCheckCompleted.containsKey("APPRESOURCESSYNC") == false && MasterChkCompleted) {
                String Value = DBObj.GetColValue("SELECT count(1) as cnt FROM appresources where syncflag=0");
                LastTempTimeValue = "SyncResources: " + Value;
                if (PubFun.IsNumeric(Value, 0) <= 0) {
                    SystemCheckCompleted.put("APPRESOURCESSYNC", "1");
                } else {
                    Logger.Console("Trying To Start Thread: AppResourceDownloadSync");
                    MasterChkCompleted = false;
                    if (AppResourcesDownloadLastTime < System.currentTimeMillis()) {
                        AppResourcesDownloadLastTime = System.currentTimeMillis() + (40 * 1000);
                        StartThreadResourceDownloadSync();
                    }
                }
            }

            // Master sync settings are checked in the same way, only after pending resources are
            // applied.
            if (SystemCheckCompleted.containsKey("APPMASTERSYNC") == false && MasterChkCompleted) {
                String Value = DBObj.GetColValue("SELECT max(TimeValue) cnt FROM APPMASTERSYNC");
                LastTempTimeValue = "APPMASTERSYNC:" + Value + ":" + LastTimeValues.get("APPMASTERSYNC");
                if (Value.equalsIgnoreCase(LastTimeValues.get("APPMASTERSYNC")) || Long.parseLong(LastTimeValues.get("APPMASTERSYNC")) <= 0) {
                    SystemCheckCompleted.put("APPMASTERSYNC", "1");
                } else {
                    MasterChkCompleted = false;
                    if (AppSyncMasterLastTime < System.currentTimeMillis()) {
                        AppSyncMasterLastTime = System.currentTimeMillis() + (40 * 1000);
                        Logger.Console("Trying To Start Thread: AppMasterSync");
                        StartThreadAppMasterSync();
                    }
                }
            }

//Icon Removing from masters
            if (SystemCheckCompleted.containsKey("ICONREMOVEMAP") == false && MasterChkCompleted) {
                // The log label reads "Licence", but the table checked here is ICONREMOVEMAP.
                String Value = DBObj.GetColValue("SELECT max(TimeValue) cnt FROM ICONREMOVEMAP ");
                LastTempTimeValue = "Licence:" + Value + ":" + LastTimeValues.get("ICONREMOVEMAP");
                if (Value.equalsIgnoreCase(LastTimeValues.get("ICONREMOVEMAP")) || Long.parseLong(LastTimeValues.get("ICONREMOVEMAP")) <= 0) {
                    SystemCheckCompleted.put("ICONREMOVEMAP", "1");
                } else {
                    MasterChkCompleted = false;
                    if (AppIconremovemapSyncLastTime < System.currentTimeMillis()) {
                        AppIconremovemapSyncLastTime = System.currentTimeMillis() + (40 * 1000);
                        Logger.Console("Trying To Start Thread: AppRemoveiconmap");
                        StartThreadAppIconRemoveMapDownload();
                    }
                }
            }

            // Dashboard icons are checked last, and their relaunch throttle is 30 s instead of 40.
            if (SystemCheckCompleted.containsKey("DASHBOARDICONS") == false && MasterChkCompleted) {
                String Value = DBObj.GetColValue("SELECT max(TimeValue) cnt FROM DASHBOARDICONS ");
                LastTempTimeValue = "Icons:" + Value + ":" + LastTimeValues.get("DASHBOARDICONS");
                if (Value.equalsIgnoreCase(LastTimeValues.get("DASHBOARDICONS")) || Long.parseLong(LastTimeValues.get("DASHBOARDICONS")) <= 0) {
                    SystemCheckCompleted.put("DASHBOARDICONS", "1");
                } else {
                    MasterChkCompleted = false;
                    if (AppDashBoardSyncLastTime < System.currentTimeMillis()) {
                        AppDashBoardSyncLastTime = System.currentTimeMillis() + (30 * 1000);
                        Logger.Console("Trying To Start Thread: AppDashBoardIconSync");
                        StartThreadDashBoardIconDownload();
                    }
                }
            }

        } catch (Exception ex) {
            // An exception ends the pass with false, but tables already marked stay marked, so the
            // next pass resumes from the first unmarked table.
            Logger.log("error in startmaintask" + ex.toString(), true);
            MasterChkCompleted = false;
        }
        // True only when every table has been marked done, in this pass or an earlier one.
        return MasterChkCompleted;
    }

    /**
     * Thread handle and start time for the icon remove map download. The start time is set inside
     * run.
     */
    Thread Thread_AppIconRemoveMapDownload = null;
    long Thread_AppIconRemoveMapDownloadStartTime = 0;

    public void StartThreadAppIconRemoveMapDownload() {
        // A new thread starts only when there is no previous one, or when the previous one has
        // terminated and started more than 60 s ago. E.g. started at t=0 s and finished at t=20 s:
        // a call at t=45 s returns, a call at t=61 s starts anew.
        if (Thread_AppIconRemoveMapDownload != null) {
            if (Thread_AppIconRemoveMapDownload.getState() != Thread.State.TERMINATED
                    || Thread_AppIconRemoveMapDownload.isAlive()
                    || (Thread_AppIconRemoveMapDownloadStartTime + (60 * 1000)) > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_AppIconRemoveMapDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stamped when run begins rather than at start(), so the 60 s window counts
                    // from the moment the work actually starts.
                    Thread_AppIconRemoveMapDownloadStartTime = System.currentTimeMillis();
                    // Arguments are the table name, web service name, insert and update templates
                    // whose %NAME% tokens mark values to be filled, the key column, the query for
                    // the local maximum time value, and a final name.
                    SyncDataObj.DownLoadDataFromServer("ICONREMOVEMAP", "WS_LICENSEREMOVEMAP_DOWNLOAD",
                            "INSERT INTO ICONREMOVEMAP (ICONREMOVEMAPID, ICONID , COMPANYID ," +
                                    "BRANCHID ,LICENSENAME  ,TIMEVALUE) VALUES ('%ICONREMOVEID%', '%ICONID%', '%COMPANYID%', '%BRANCHID%', '%LICENSENAME%', '%TVALUE%')",
                            "UPDATE ICONREMOVEMAP SET ICONID='%ICONID%' , COMPANYID='%COMPANYID%' ,BRANCHID='%BRANCHID%' ," +
                                    "LICENSENAME='%LICENSENAME%'  ,TIMEVALUE='%TVALUE%' where ICONREMOVEMAPID='%ICONREMOVEID%' ",
                            "ICONREMOVEMAPID", "select max(TimeValue) as ID from ICONREMOVEMAP", "ICONREMOVEMAPID");

                } catch (Exception ex) {
                    Logger.log("error in thread StartThreadBranchDownload " + ex.toString(), true);

                }
            }
        });
        // The name identifies this thread in logs and debuggers.
        Thread_AppIconRemoveMapDownload.setName("Thread_AppIconRemove");
        Thread_AppIconRemoveMapDownload.start();
    }

    Thread Thread_DashBoardIconDownload = null;
    long Thread_DashBoardIconStartTime = 0;

    public void StartThreadDashBoardIconDownload() {
        if (Thread_DashBoardIconDownload != null) {
            if (Thread_DashBoardIconDownload.getState() != Thread.State.TERMINATED
                    || Thread_DashBoardIconDownload.isAlive()
                    || (Thread_DashBoardIconStartTime + (60 * 1000)) > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_DashBoardIconDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_DashBoardIconStartTime = System.currentTimeMillis();
                    // SQLite evaluates the update's CASE against the old row. IMAGELOCALPATH is
                    // kept only when IMAGEWEBPATH is unchanged and blanked otherwise, so a new web
                    // path drops the stale local copy.
                    SyncDataObj.DownLoadDataFromServer("DASHBOARDICONS", "Ws_dashboard",
                            "INSERT INTO DASHBOARDICONS(ICONID, ICONNAME, ICONBASE64SRC, ICONBASE64BG," +
                                    " IMAGEWEBPATH, BRANCHID, CHILDID, COMPANYID, PAGELINKTEACHER,TIMEVALUE) " +
                                    "VALUES ('%ICONID%', '%ICONNAME%', '%ICONBASE64SRC%', '%ICONBASE64BG%', '%IMAGEWEBPATH%', '%BRANCHID%', '%CHILDID%', '%COMPANYID%', '%PAGELINKTEACHER%','%TIMEVALUE%' )",
                            "UPDATE DASHBOARDICONS SET  ICONNAME = '%ICONNAME%', ICONBASE64SRC= '%ICONBASE64SRC%', ICONBASE64BG= '%ICONBASE64BG%', " +
                                    "IMAGEWEBPATH='%IMAGEWEBPATH%', IMAGELOCALPATH = (CASE WHEN IMAGEWEBPATH='%IMAGEWEBPATH%' THEN IMAGELOCALPATH ELSE '' END), " +
                                    "BRANCHID = '%BRANCHID%', CHILDID = '%CHILDID%', COMPANYID = '%COMPANYID%', PAGELINKTEACHER= '%PAGELINKTEACHER%', TIMEVALUE='%TIMEVALUE%' WHERE ICONID = '%ICONID%'",
                            "ICONID", "select max(TimeValue) as ID from DASHBOARDICONS", "DASHBOARDICONS");

                } catch (Exception ex) {
                    Logger.log("error in thread StartThreadDashBoardIcon " + ex.toString(), true);

                }
            }
        });
        Thread_DashBoardIconDownload.setName("Thread_DashBoardIcons");
        Thread_DashBoardIconDownload.start();
    }

    Thread Thread_ResourcesDownload = null;
    long Thread_ResourceDownloadStartTime = 0;

    public void StartThreadAppResource() {
        if (Thread_ResourcesDownload != null) {
            if (Thread_ResourcesDownload.getState() != Thread.State.TERMINATED
                    || Thread_ResourcesDownload.isAlive()
                    || (Thread_ResourceDownloadStartTime + (60 * 1000)) > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_ResourcesDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_ResourceDownloadStartTime = System.currentTimeMillis();
                    // Inserted and updated rows both get SyncFlag '0', which leaves them pending
                    // for StartThreadResourceDownloadSync and holds back the APPRESOURCESSYNC
                    // check until they are applied.
                    SyncDataObj.DownLoadDataFromServer("AppResources", "WS_AppResources",
                            "Insert Into AppResources (UniqueID, AppType, ResourceType, ResourceName, Resource, Description, TimeValue, EntryDate, SyncFlag) " +
                                    " values ('%UniqueID%', '%AppType%', '%ResourceType%', '%ResourceName%', '%Resource%', '%Description%', '%TimeValue%', '%EntryDate%', '0')",
                            "Update AppResources set UniqueID='%UniqueID%', AppType='%AppType%', ResourceType='%ResourceType%', ResourceName='%ResourceName%', " +
                                    "Resource ='%Resource%', Description='%Description%', TimeValue='%TimeValue%', EntryDate='%EntryDate%', SyncFlag='0' where UniqueID='%Uniqueid%' ",
                            "Uniqueid", "select max(TimeValue) as ID from AppResources", "AppResources");

                } catch (Exception ex) {
                    Logger.log("error in startmaintask" + ex.toString(), true);

                }
            }
        });
        Thread_ResourcesDownload.setName("Thread_Resources");
        Thread_ResourcesDownload.start();
    }

    Thread Thread_ResourceDownloadSync = null;
    long Thread_ResourceDownloadSyncStartTime = 0;

    /**
     * Applies every resource still flagged 0, one row at a time, under the same 60 s relaunch
     * guard as the downloads.
     */
    public void StartThreadResourceDownloadSync() {
        if (Thread_ResourceDownloadSync != null) {
            if (Thread_ResourceDownloadSync.getState() != Thread.State.TERMINATED
                    || Thread_ResourceDownloadSync.isAlive()
                    || (Thread_ResourceDownloadSyncStartTime + (60 * 1000)) > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_ResourceDownloadSync = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cur = null;
                try {
                    VMS3DB DBObj = VMS3DB.getInstance(ContextObj);
                    Thread_ResourceDownloadSyncStartTime = System.currentTimeMillis();
                    // Each pass of the loop reads the row under the cursor into a map read with
                    // upper-case column keys, then advances. moveToNext ends the loop after the
                    // last row.
                    cur = DBObj.FireQuery("select UniqueID, AppType, ResourceType, ResourceName, Resource from AppResources where Syncflag='0'");
                    while (cur != null) {
                        Hashtable<String, String> mapping = DBObj.GetRowData(cur);
                        // For type "DB", Resource holds SQL statements separated by "##". The flag
                        // becomes 1 only if the batch succeeds, so a failed batch stays pending
                        // and is retried on a later run.
                        if (mapping.get("RESOURCETYPE").equalsIgnoreCase("DB")) {
                            Logger.Console("EXECUTING:" + mapping.get("RESOURCE"));
                            if (DBObj.ExecuteMultipleQuery(mapping.get("RESOURCE"), "##")) {
                                Logger.Console("EXECUTING" + mapping.get("RESOURCE"));
                                String query = "Update AppResources set SyncFlag='1' where UniqueId = '" + mapping.get("UNIQUEID") + "'";
                                Logger.Console(query);
                                DBObj.ExecuteQuery(query);
                            } else {
                                Logger.Console("EXECUTION FAILED:" + mapping.get("RESOURCE"));
                            }
                        } else {
                            // Any other type treats Resource as a URL to save under AppHtmlPath.
                            // The flag update travels in queryMap under "QUERY", and
                            // FileDownloadCallBackObj runs it only after a good download.
                            String Uniqueid = mapping.get("UNIQUEID");
                            Map<String, String> queryMap = new HashMap<String, String>();
                            queryMap.put("QUERY", "update AppResources set SyncFlag=1 where Uniqueid='" + Uniqueid + "'");
                            String URL = mapping.get("RESOURCE");
                            Logger.Console("DOWNLOADING :" + URL);
                            VolleyWebService.getInstance(ContextObj).ImageWebService(URL, queryMap, PubVar.AppSettings.AppHtmlPath, ContextObj, FileDownloadCallBackObj);

                        }
                        if (cur.moveToNext() == false) {
                            break;
                        }
                    }
                    // The cursor is closed here on normal exit and in the catch on failure.
                    if (cur != null) {
                        cur.close();
                    }
                } catch (Exception ex) {
                    Logger.log("error in startmaintask" + ex.toString(), true);
                    if (cur != null) cur.close();
                }
            }
        });
        Thread_ResourceDownloadSync.setName("Thread_TagResourceDownloadSync");
        Thread_ResourceDownloadSync.start();
    }

    Thread Thread_TagDownload = null;
    long Thread_TagDownloadStartTime = 0;

    /**
     * Passing download=true skips the running and 60 s guard, so a forced call can start a new tag
     * thread even while another runs. Passing false behaves like the other Start methods.
     */
    public void StartThreadTagDownload(boolean download) {
        if (Thread_TagDownload != null) {
            if (Thread_TagDownload.getState() != Thread.State.TERMINATED
                    || Thread_TagDownload.isAlive()
                    || (Thread_TagDownloadStartTime + (60 * 1000)) > System.currentTimeMillis()) {
                if (download == false) {
                    return;
                }
            }
        }

        Thread_TagDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_TagDownloadStartTime = System.currentTimeMillis();
                    // The insert template holds two statements joined by "@@": it deletes any row
                    // with the same TAGNAME and then inserts, so each tag is replaced rather than
                    // updated. The update template and key column are empty, and max(TAGID)
                    // matches the measure CheckSystemTables uses.
                    SyncDataObj.DownLoadDataFromServer("TAGNAMES", "https://sync.example/pagelist.asp",
                            "DELETE FROM TAGNAMES WHERE TAGNAME='%TAGNAME%' @@ " +
                                    " Insert Into TagNames(  UNIQUENO,TAGNAME,TAGTYPE,TAGVALUE,TAGTEMPLATE,NOTFOUNDMESSAGE,TAGDESCRIPTION,LASTMODIFIED,USERRIGHTS, " +
                                    "ADDTABLE,NOOFROWS,NOOFCOLS,TDCOLOR2,TDCOLOR1,DYQUERY,METATAGS,PAGETITLE,CATEGORIES,TAGID)  Values " +
                                    "( '%UNIQUENO%', '%TAGNAME%', '%TAGTYPE%', '%TAGVALUE%', '%TAGTEMPLATE%', '%NOTFOUNDMESSAGE%', '%TAGDESCRIPTION%', '%LASTMODIFIED%'," +
                                    " '%USERRIGHTS%',  '%ADDTABLE%', '%NOOFROWS%', '%NOOFCOLS%', '%TDCOLOR2%', '%TDCOLOR1%', '%DYQUERY%', '%METATAGS%', '%PAGETITLE%', '%CATEGORIES%', '%TAGID%' )", "", "", "select max(TAGID) as ID from TAGNAMES ", "TAGNAMES");


                } catch (Exception ex) {
                    Logger.log("error in startmaintask" + ex.toString(), true);

                }
            }
        });
        Thread_TagDownload.setName("Thread_TagDownload");
        Thread_TagDownload.start();
    }

    Thread Thread_SyncSettings = null;
    long Thread_SyncSettingsStartTime = 0;

    public void StartThreadAppMasterSync() {
        if (Thread_SyncSettings != null) {
            if (Thread_SyncSettings.getState() != Thread.State.TERMINATED
                    || Thread_SyncSettings.isAlive()
                    || (Thread_SyncSettingsStartTime + (60 * 1000)) > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_SyncSettings = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_SyncSettingsStartTime = System.currentTimeMillis();
                    // Rows are replaced by SyncId through a delete followed by an insert. Each row
                    // describes another table's sync: its web service names, key column queries,
                    // insert, update and upload queries, and process interval.
                    SyncDataObj.DownLoadDataFromServer("APPMASTERSYNC", "WS_AppMasterSync",
                            "DELETE FROM AppMasterSync WHERE SyncId='%SyncId%' @@ " +
                                    "  Insert Into AppMasterSync (  SyncId, AppType, TableName, Description, AlertToUser, DownloadMsg, UploadMsg, ProcessInterval, " +
                                    " DownloadWebServiceName, UploadWebServiceName,  DownloadIDColName, DownloadIDColQuery, InsertQuery, UpdateQuery, " +
                                    "UploadFetchQuery, AfterUploadUpdateQuery, IsImageLinked, TimeValue, UpdateDate ) values" +
                                    " (  '%SyncId%', '%AppType%', '%TableName%', '%Description%', '%AlertToUser%', '%DownloadMsg%', '%UploadMsg%', '%ProcessInterval%', " +
                                    " '%DownloadWebServiceName%', '%UploadWebServiceName%',  '%DownloadIDColName%', '%DownloadIDColQuery%', " +
                                    "'%InsertQuery%', '%UpdateQuery%', '%UploadFetchQuery%', '%AfterUploadUpdateQuery%', '%IsImageLinked%', '%TimeValue%', '%UpdateDate%')",
                            "", "", "select max(TIMEVALUE) as ID from AppMasterSync", "APPMASTERSYNC");

                } catch (Exception ex) {
                    Logger.log("error in startmaintask" + ex.toString(), true);

                }
            }
        });
        Thread_SyncSettings.setName("Thread_SyncSetting");
        Thread_SyncSettings.start();
    }

    /**
     * Builds one SQL that returns 'a' only when all five local maxima equal the server values.
     * Success also sets MasterServiceSystemTableChecked to true, while failure leaves that flag as
     * it was.
     */
    public boolean CheckIfMasterTablesAreCreatedAndMasterDataIsImported() {
        boolean MasterImportCompleted = false;
        try {
            // Only DASHBOARDICONS and ICONREMOVEMAP are wrapped in IFNULL, so an empty one
            // compares as 0. An empty table among the other three yields NULL and no row.
            String strQr = "Select 'a' where " +
                    " ((Select max(tagid) from TagNames) = %TAGNAMES%) and " +
                    "((Select max(TimeValue) from AppResources) = %APPRESOURCES%) and " +
                    "((Select max(TimeValue) from APPMASTERSYNC) = %APPMASTERSYNC%) and " +
                    "(IFNULL((Select max(TimeValue) from DASHBOARDICONS),0) = %DASHBOARDICONS%) and " +
                    "(IFNULL((Select max(TimeValue) from ICONREMOVEMAP ),0)=%ICONREMOVEMAP%)";

            // Server values are inserted unquoted, so they compare as numbers. A missing value
            // makes replaceAll throw, and the catch leaves the result false.
            strQr = strQr.replaceAll("%TAGNAMES%", LastTimeValues.get("TAGNAMES"));
            strQr = strQr.replaceAll("%APPRESOURCES%", LastTimeValues.get("APPRESOURCES"));
            strQr = strQr.replaceAll("%APPMASTERSYNC%", LastTimeValues.get("APPMASTERSYNC"));
            strQr = strQr.replaceAll("%DASHBOARDICONS%", LastTimeValues.get("DASHBOARDICONS"));
            strQr = strQr.replaceAll("%ICONREMOVEMAP%", LastTimeValues.get("ICONREMOVEMAP"));

            // With no row returned the value is not "a", so the result stays false.
            String Value = VMS3DB.getInstance(ContextObj).GetColValue(strQr);
            if (Value.equalsIgnoreCase("a")) {
                MasterImportCompleted = true;
                PubVar.AppSettings.MasterServiceSystemTableChecked = true;
            }
        } catch (Exception ex) {
            Logger.log("error in CheckIfMasterTablesAreCreatedAndMasterDataIsImported" + ex.toString(), true);
        }

        return MasterImportCompleted;
    }

    /**
     * Tests that the master tables hold rows, not just that they exist. An empty TagNames stops
     * the check at once and clears the settings flag. Otherwise each empty table is named, e.g.
     * empty AppResources and DASHBOARDICONS log "Missing Master Tables
     * AppResources,DashboardIcons,". Any exception returns false and leaves the flag unchanged.
     */
    public boolean CheckIfMasterTablesAreCreated() {
        boolean MasterTableExistChecked = false;
        String MissingTables = "";
        VMS3DB DBObj = VMS3DB.getInstance(ContextObj);

        try {
            String Qr = "Select count('a') as cnt from TagNames";
            if (PubFun.IsNumeric(DBObj.GetColValue(Qr), 0L) < 1) {
                Logger.log("Master Tables Not Created ", true);
                PubVar.AppSettings.MasterServiceSystemTableChecked = false;
            } else {

                Qr = "Select count('a') as cnt from TagNames";
                if (PubFun.IsNumeric(DBObj.GetColValue(Qr), 0L) < 1) {
                    MissingTables += "Tagnames,";
                }

                Qr = "Select count('a') as cnt from AppResources";
                if (PubFun.IsNumeric(DBObj.GetColValue(Qr), 0L) < 1) {
                    MissingTables += "AppResources,";
                }

                Qr = "Select count('a') as cnt from APPMASTERSYNC";
                if (PubFun.IsNumeric(DBObj.GetColValue(Qr), 0L) < 1) {
                    MissingTables += "APPMASTERSYNC,";
                }

                Qr = "Select count('a') as cnt from DASHBOARDICONS";
                if (PubFun.IsNumeric(DBObj.GetColValue(Qr), 0L) < 1) {
                    MissingTables += "DashboardIcons,";
                }

                // The settings flag tracks the result: it is true only when no listed table is
                // empty.
                if (MissingTables.length() > 0) {
                    Logger.log("Missing Master Tables " + MissingTables, true);
                    PubVar.AppSettings.MasterServiceSystemTableChecked = false;
                } else {
                    MasterTableExistChecked = true;
                    PubVar.AppSettings.MasterServiceSystemTableChecked = true;
                }


            }
        } catch (Exception ex) {
        }


        return MasterTableExistChecked;
    }

    /**
     * Runs the flag update passed as "QUERY" only for a SUCCESS status with a response longer than
     * one character that does not mention "noconnectionerror" or "volley" in any case. Otherwise
     * the resource stays flagged 0 for a later retry.
     */
    public VolleyWebService.VolleyFileDownloadCallBack FileDownloadCallBackObj = new VolleyWebService.VolleyFileDownloadCallBack() {
        @Override
        public void CallBack(String URI, String Response, int status, Map<String, String> Param) {
            try {
                if (status == VolleyWebService.SUCCESS && Response.length() > 1) {
                    if (Response.toLowerCase().contains("noconnectionerror") || Response.toLowerCase().contains("volley")) {
                        Logger.log("Error downloading file ", true);
                    } else {
                        VMS3DB.getInstance(ContextObj).ExecuteQuery(Param.get("QUERY"));
                    }
                } else {
                    Logger.Console("VolleyFileDownloadError: " + URI + " : " + Response);
                }
            } catch (Exception ex) {
                Logger.log("error in startmaintask" + ex.toString(), true);

            }
        }
    };

    /**
     * On a success response whose JSON "result" is "success", this stores the five server values
     * and immediately tests whether the local data already matches. Until this has run,
     * LastTimeValues is empty and CheckSystemTables cannot finish.
     */
    public VolleyWebService.VolleyWebServiceCallBack CallBackObj = new VolleyWebService.VolleyWebServiceCallBack() {
        @Override
        public void FuncWebServiceCalBack(String URI, String Response, int ResponseCode, Map<String, String> Param) {
            if (ResponseCode == VolleyWebService.SUCCESS && Response.length() > 1) {
                JSONObject jObj = PubFun.GetJsonObject(Response);
                if (PubFun.GetJsonStr(jObj, "result").equalsIgnoreCase("success")) {
                    // the server's new values are checked afresh, also on a resync in this process
                    SystemCheckCompleted.clear();
                    LastTimeValues.put("TAGNAMES", PubFun.GetJsonStr(jObj, "TAGNAMES"));
                    LastTimeValues.put("APPRESOURCES", PubFun.GetJsonStr(jObj, "APPRESOURCES"));
                    LastTimeValues.put("APPMASTERSYNC", PubFun.GetJsonStr(jObj, "APPMASTERSYNC"));
                    LastTimeValues.put("DASHBOARDICONS", PubFun.GetJsonStr(jObj, "DASHBOARDICONS"));
                    LastTimeValues.put("ICONREMOVEMAP", PubFun.GetJsonStr(jObj, "ICONREMOVEMAP"));
                    CheckIfMasterTablesAreCreatedAndMasterDataIsImported();
                }
            }
            // Stamped for every response, including failures and a non-success result.
            MastLastTimeValueCheckEndTime = System.currentTimeMillis();
        }
    };

}
