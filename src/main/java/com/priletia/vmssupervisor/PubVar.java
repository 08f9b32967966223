/*
 * Keeps app-wide static state in nested classes and reads and writes it: storage paths and
 * start-up checks (AppSettings), the signed-in profile cached from the single SETUP row through
 * VMS3DB (Profile), the latest and previous location fixes (GPS), and the current connection type
 * (Network). Helpers for a device identifier, app-type rows, image size and device name sit
 * alongside them. CheckAppInitialized is the entry point: it stores the application Context and
 * builds the paths before loading the profile, and several later calls (SetProfile,
 * InsertIntoAppTypeTable, CheckGPSEnable) read AppSettings.AppContext and need it set first. Most
 * methods catch their own exceptions, log through Logger and return a default rather than
 * throwing.
 */
package com.priletia.vmssupervisor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubVar {
	public static boolean authentication = true;
	public static boolean CheckYkodeCss_Flag;
	public static boolean GCMUpdated;
	public static String TRAN_ID_KEY = "TRAN_ID";

	/**
	 * Paths and start-up state, computed once by InitializeAppSettings and then read as plain
	 * static fields by the rest of the app.
	 */
	public final static class AppSettings{
		public static final int TotalThreads = 5;
		public static Context AppContext;
		public static boolean sendComplaint;
		/**
		 * These queues and lists are only declared here; nothing in this file reads or writes
		 * them.
		 */
		public static Stack<String> MasterServiceCommandStack = new Stack<String>();
		public static ArrayList<CountSetting> UploadSyncDataList = new ArrayList<CountSetting>();
		public static ArrayList<CountSetting> DownloadSyncDataList = new ArrayList<CountSetting>();
		public static ArrayList<CountSetting> FileSyncDataList = new ArrayList<CountSetting>();
		public static boolean MasterServiceSystemTableChecked = false;
		/**
		 * Both CheckAppInitialized and InitializeAppSettings assign this same value again, so a
		 * value set elsewhere lasts only until the next of those calls.
		 */
		public static String Domain_Ws_url = "https://school-service.example/webservice.asp"; //app_Domain
		public static String AppName = "Supervisor";
		public static String AppLogFileName = "supervisor.txt";
		/**
		 * An empty AppPath or AppExternalPath is the sign that the paths have not been built yet;
		 * CheckAppInitialized tests both before calling InitializeAppSettings.
		 */
		public static String AppPath = "";
		public static String AppExternalPath = "";
		public static String AppLogFilePath = "";
	    public static String AppChildImagesPath = "";
	    public static String AppProfilePath = "";
	    public static String AppHtmlPath = "";
	    public static String AppConfigPath = "";
	    public static String AppTempPath = "";
	    public static String AppVerNo = "1";
		/**
		 * createFolders collects one message per directory it fails to create; a non-empty value
		 * makes InitializeAppSettings return false.
		 */
		public static String ErrorCreatingDefaultFolders = "";
	    public static boolean isMasterServiceRunning = false;
	    
	    public static boolean SMSmessageSent = false;
	    public static boolean SMSVerified = false;
	    public static boolean GPSEnabled = false;
	    public static int PendingImageCount = 0;
		public static String AppCode = "supervisor";
		public static Map<String, String> map = null;

		/**
		 * Returns true only when a Context is available, the paths exist and the profile is cached
		 * or loads without an exception. Because GetProfileInfo returns true even when SETUP is
		 * empty, this also returns true before any profile has been saved.
		 */
		public static boolean CheckAppInitialized(Context context) {
			boolean Returnval = true;
			try {
				// Reassigned on every call; https on every SDK level, as the requests carry the
				// auth key and profile data.
				Domain_Ws_url = "https://school-service.example/webservice.asp";

				// The application Context is kept instead of the caller's, so the static field
				// does not hold on to a short-lived component.
				if(AppSettings.AppContext == null)
					AppSettings.AppContext = context.getApplicationContext();
				
				if(AppSettings.AppContext==null) 
					return false;
				
				// Either path being empty triggers a full initialization; once both are set, later
				// calls skip it.
				if (PubFun.IsNull(AppSettings.AppPath).length() < 1 || PubFun.IsNull(AppSettings.AppExternalPath).length() < 1){		
					if(!InitializeAppSettings(context))
						return false;
				}
				
				// Skips the database read when an earlier load found a teacher and marked the
				// profile authenticated.
				if (Profile.ProfileFound && Profile.Authentication)
					Returnval = true;
				else
					Returnval = Profile.GetProfileInfo(AppSettings.AppContext);

			} catch (Exception ex) {
				// Any exception, including one thrown inside GetProfileInfo's callers, is reported
				// only as false.
				Returnval = false;
			}
			return Returnval;
		}

		/**
		 * Builds every path from AppName and the storage roots, records the device identifier,
		 * creates the folders and returns false if any folder failed.
		 */
		public static boolean InitializeAppSettings(Context context) {
			// AppName is overwritten before the paths are built, so every folder ends in this
			// value, e.g. <filesDir>/FRT and <external storage>/FRT.
			AppSettings.AppName ="FRT";
			AppSettings.AppContext = context.getApplicationContext();
			// A path longer than one character means the paths were built earlier, so the method
			// returns before rebuilding them or creating folders.
			if (AppSettings.AppPath.length() > 1) {
				return true;
			}
			
			AppSettings.AppPath = context.getFilesDir().getAbsolutePath()
					+ "/" + AppSettings.AppName;

			AppSettings.AppExternalPath = Environment
					.getExternalStorageDirectory().toString()
					+ "/"
					+ AppSettings.AppName;
			
			// The log file and the folders below it live on external storage, e.g. <external
			// storage>/FRT/supervisor.txt.
			AppSettings.AppLogFilePath = AppSettings.AppExternalPath + "/"
					+ AppSettings.AppLogFileName;

			AppSettings.AppChildImagesPath = AppSettings.AppExternalPath + "/childimages";
			
			AppSettings.AppProfilePath = AppSettings.AppExternalPath + "/profile";
			
			AppSettings.AppConfigPath = AppSettings.AppExternalPath + "/config";
			
			AppSettings.AppTempPath = AppSettings.AppExternalPath + "/Sent";
			
			// Unlike the other folders, the HTML folder is placed under the internal AppPath.
			AppSettings.AppHtmlPath = AppSettings.AppPath + "/TagOutFiles";
			
			// The identifier is stored on Profile before SetProfile runs, because SetProfile
			// writes Profile.IMEI into the SETUP row.
			Profile.IMEI = getIMEI(AppSettings.AppContext);

            createFolders();

			// https on every SDK level, as in CheckAppInitialized
			AppSettings.Domain_Ws_url = "https://school-service.example/webservice.asp";

			// The paths stay assigned even when this returns false, so a later CheckAppInitialized
			// sees non-empty paths and does not call this method again.
			if(AppSettings.ErrorCreatingDefaultFolders.length()>1)
			{
				Log.d("InitializeAppSettings",AppSettings.ErrorCreatingDefaultFolders);
				return false;
				
			}
			return true;
		}

		/**
		 * Tries each of the seven directories in turn and keeps going after a failure, so the
		 * error text can list more than one path.
		 */
		public static void createFolders()
		{
			try
			{
				// Cleared first so that only failures from this run are reported.
				AppSettings.ErrorCreatingDefaultFolders = "";
				if (!PubFun.CreateDirectoryIfNotExists(AppSettings.AppPath))
					AppSettings.ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppSettings.AppPath;
				if (!PubFun.CreateDirectoryIfNotExists(AppSettings.AppExternalPath))
					AppSettings.ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppSettings.AppExternalPath;
				if (!PubFun.CreateDirectoryIfNotExists(AppSettings.AppChildImagesPath))
					AppSettings.ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppSettings.AppChildImagesPath;
				if (!PubFun.CreateDirectoryIfNotExists(AppSettings.AppProfilePath))
					AppSettings.ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppSettings.AppProfilePath;
				if (!PubFun.CreateDirectoryIfNotExists(AppSettings.AppConfigPath))
					AppSettings.ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppSettings.AppConfigPath;
				if (!PubFun.CreateDirectoryIfNotExists(AppSettings.AppTempPath))
					AppSettings.ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppSettings.AppTempPath;
				if (!PubFun.CreateDirectoryIfNotExists(AppSettings.AppHtmlPath))
					AppSettings.ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppSettings.AppHtmlPath;
			}
			catch(Exception ex)
			{
				// An exception stops the remaining directories and is appended after any failures
				// already recorded.
				AppSettings.ErrorCreatingDefaultFolders += "[Login]:[createFolder]:" + ex.toString();
			}
		}
	}
	
	/**
	 * Broadcast action strings; sender and receiver have to use the same constant for a broadcast
	 * to be matched.
	 */
	public final static class INTENTNAMES{
		public final static String INTENT_RECEIVER_SYNCDOWNLOADED = "android.intent.action.SyncDownloaded";
		public final static String INTENT_RECEIVER_TAGDOWNLOADED = "android.intent.action.MasterTagDownloaded";
		public final static String INTENT_RECEIVER_RESOURCEDOWNLOADED = "android.intent.action.ResourceDownloaded";
		public final static String INTENT_RECEIVER_UPLOADEDTOSERVER = "android.intent.action.uploadedtoserver"; 
		public final static String INTENT_RECEIVER_MASTERSERVICE = "android.intent.action.MasterServiceUpdate"; 
		public final static String INTENT_TABLEUPDATED = "android.intent.action.TableUpdated"; 
		
	}
	/**
	 * Profile fields mirror the columns of the SETUP row; GetProfileInfo refreshes them and
	 * SetProfile replaces the row and then reloads them.
	 */
	public final static class Profile {
		/**
		 * The default is only four characters long, so the first getAuthKey call always reads the
		 * key from SETUP.
		 */
		public static String AuthKey = "1111";
		/**
		 * True only after a SETUP row with a non-zero TEACHERID has been read.
		 */
		public static boolean ProfileFound = false;
		public static String TeacherName = "";
		public static String UserName = "";
		private static int UserId = 0;
		public static String IMEI = "";//Profile Info
		public static boolean Authentication = false;
		public static String BRANCHNAME = "";
		public static String BRANCHBGCOLOR = "#fff";
		public static String BRANCHTITLECOLOR = "#000";
		public static String BRANCHICONLOCALPATH = "";
		public static String BRANCHBANNERPATH = "";
		public static String BRANCHICONWEBPATH = "";
		public static String EmailAddress = "";
		public static String ClassID = "";
		public static String ClassName = "";
		public static String BranchID = "";
		public static String BranchName = "";
		public static String BranchHead = "";
		public static String CurrentDivision = "";
		public static int TeacherId = 0;
		public static String COID = "";
		public static String ServerIPAddress = "";
        public static int ServerPort = 1009;
        public static boolean gcmUpdateAlerts = false;
        public static boolean checkMastertime=false;
        public static String LicenseData = "";
        public static String MobileNo;
        public static String GcmID = "";
        
        /**
         * These three values are milliseconds read from SETUP; each falls back to 0 when its
         * column does not hold a number.
         */
        public static long LastLoginMilliSecond = 0;
        public static long LastMasterSyncTimeMilliSecond = 0;
        public static long CutOffMilliSecondTime = 0;
		public static boolean Reauthenticate = false;
		
        /**
         * Returns the cached key when it has at least 10 characters; a shorter one is reloaded
         * from SETUP. An empty result or any exception gives the marker "GETAUTH:ERROR" in place
         * of a key.
         */
        public static String getAuthKey(Context context){
        	try {
				// A null key is turned into an empty string so the length test below cannot throw.
				if(AuthKey==null) AuthKey="";
				if(AuthKey.length() <10 ){
					AuthKey = VMS3DB.getInstance(context)
							.GetColValue("SELECT AUTHKEY FROM SETUP LIMIT 1"); 
					// The empty key stays stored, so the next call queries the database again.
					if(AuthKey.length()<1) return "GETAUTH:ERROR";
					return AuthKey;
				}
				return AuthKey;
				
			} catch (Exception e) {
				Logger.Console("error in getTeacherid" + e.toString());
				return "GETAUTH:ERROR";
			}
        }
        
		/**
		 * Reads TEACHERID from SETUP only while the cached value is zero or negative, and returns
		 * it as a string; on an exception it returns "-1".
		 */
		public static String getTeacherId(Context context) {
			try {
				// -1 is passed as the fallback for a non-numeric column, and since -1 is not
				// positive the next call will query again.
				if(TeacherId<=0){
					TeacherId = PubFun.IsNumeric(VMS3DB.getInstance(context)
							.GetColValue("SELECT TEACHERID FROM SETUP LIMIT 1"),-1);
				}
				return String.valueOf(TeacherId);
			} catch (Exception e) {
				Logger.Console("error in getTeacherid" + e.toString());
				return "-1";
			}

		}
				
		/**
		 * Copies the first SETUP row into the static fields. It returns false only on an
		 * exception; an empty table returns true with Authentication set to false.
		 */
		public static boolean GetProfileInfo(Context context){
			boolean status = true;
			Cursor cursor = null;
			try{
		    	cursor = VMS3DB.getInstance(context).FireQuery("SELECT * FROM SETUP LIMIT 1");
		    	// Reset before reading so that an empty table or a zero teacher id leaves the
		    	// profile marked as not found.
		    	ProfileFound = false;
		    	if (cursor!=null){
		    		if (cursor.getCount()>0){
		    			TeacherName = PubFun.isNULL(cursor ,"TEACHERNAME", "");
		    			PubVar.Profile.UserName = PubFun.isNULL(cursor, "USERNAME", "");
		    			// MobileNo is not stored separately; it always mirrors USERNAME.
		    			MobileNo = UserName; // the logged-in phone number
		    			AuthKey = PubFun.isNULL(cursor ,"AUTHKEY", "");
		        		EmailAddress = PubFun.isNULL(cursor ,"EMAILADDRESS", "");
		        		IMEI = PubFun.isNULL(cursor ,"IMEI", "");
		        		ClassID = PubFun.isNULL(cursor ,"CLASSID", "");
		        		// Integer.parseInt throws on a non-numeric value, which ends the copy
		        		// early with only the earlier fields updated and the method returning
		        		// false; PORT below behaves the same way.
		        		TeacherId = Integer.parseInt(PubFun.isNULL(cursor ,"TEACHERID", "0"));
		        		BranchHead = PubFun.isNULL(cursor, "BRANCHHEAD", "0");
		        		ServerIPAddress = PubFun.isNULL(cursor, "SERVERADDRESS", "0");
		        		ServerPort = Integer.parseInt(PubFun.isNULL(cursor, "PORT", "0"));
		        		GcmID = PubFun.isNULL(cursor ,"GCMID", "");
		        		LastLoginMilliSecond = PubFun.IsNumeric(PubFun.isNULL(cursor, "LASTLOGINMILISECONDS", ""),0L);
		        		LastMasterSyncTimeMilliSecond = PubFun.IsNumeric(PubFun.isNULL(cursor, "LASTMASTERSYNCTIME", "0"),0L);
		        		CutOffMilliSecondTime = PubFun.IsNumeric(PubFun.isNULL(cursor, "CUSTOFFMILISECONDSWITHOUTLOGIN", "0"),0L);
		        		// Set for any row, even one whose teacher id is 0, so Authentication and
		        		// ProfileFound can disagree.
		        		Authentication = true;
		        		if(TeacherId == 0)
		        			ProfileFound = false;
		        		else
		        		{
		        			ProfileFound = true;
		        			// A profile that loads clears the PubVar-level AuthenticationFailed
		        			// flag.
		        			AuthenticationFailed = false;
		        		}
		    		}
		    		else
		    			Authentication = false;
		    	}
	        }
			catch(Exception e)
			{
				status = false; 
				Logger.log("[PubFun] $GetProfileInfo$ :: error = " + e.toString(), true);
			}
			finally
			{
				// The cursor is closed on every path, including after an exception.
				if (cursor != null) cursor.close();
			}
			return status;
		}
		
		/**
		 * Builds a new SETUP row from a JSON server response and the current AuthKey, GcmID and
		 * IMEI fields, stores it in place of the old row and reloads the profile from it. It
		 * returns false for a response that does not parse or for any exception.
		 */
		public static boolean SetProfile(String responseData,boolean setauth){
			boolean status = true;
			try{
				VMS3DB db = VMS3DB.getInstance(PubVar.AppSettings.AppContext);
				// The old SETUP row is deleted only once the response has been parsed and the new
				// row built, so an invalid response returns false with the stored profile kept.
				String sql ="Insert into SETUP (TEACHERID, BRANCHID, TEACHERNAME, USERNAME, TEACHERVERIFIED, LASTSYNCTIME, INSTALLDATE, IMEI, EMAILADDRESS, AUTHKEY, CLASSID, SERVERADDRESS, PORT,GCMID,LASTLOGINMILISECONDS,LASTMASTERSYNCTIME,CUSTOFFMILISECONDSWITHOUTLOGIN) Values ('%%TEACHERID%%', '%%BRANCHID%%','%%TEACHERNAME%%', '%%USERNAME%%', '1', '%%LASTSYNCTIME%%', '%%INSTALLDATE%%', '%%IMEI%%', '%%EMAILADDRESS%%', '%%AUTHKEY%%', '%%CLASSID%%', '%%SERVERADDRESS%%','%%PORT%%','%%GCMID%%','%%LASTLOGINMILISECONDS%%','0','259200000')";

		        // A response that does not parse leaves the table unchanged.
		        JSONObject json =  PubFun.GetJsonObject(responseData);
		        if(json == null) {
		        	Logger.log("Error Invalid SetProfile Server Response. " + responseData , true);
					return false;
				}
		        // Replace
		        String InstallDateTime = PubFun.GetCurrentDateTime();
		        // AUTHKEY, GCMID and IMEI come from the static fields, not from the response, so
		        // they must be set before this call. LASTMASTERSYNCTIME is always '0', and the
		        // login cut-off is fixed at 259200000 ms (72 hours).
		        sql = sql.replace("%%TEACHERID%%", sqlEscape(PubFun.GetJsonStr(json, "USERID")))
		        .replace("%%TEACHERNAME%%", sqlEscape(PubFun.GetJsonStr(json, "NAME")))
		        .replace("%%BRANCHID%%", sqlEscape(PubFun.GetJsonStr(json, "BRANCHID")))
		        .replace("%%USERNAME%%", sqlEscape(PubFun.GetJsonStr(json, "USERNAME")))
				.replace("%%LASTSYNCTIME%%", sqlEscape(PubFun.GetJsonStr(json, "LASTSYNCTIME")))
				.replace("%%INSTALLDATE%%", InstallDateTime)
				.replace("%%IMEI%%", sqlEscape(Profile.IMEI))
				.replace("%%EMAILADDRESS%%", sqlEscape(PubFun.GetJsonStr(json, "EMAILADDRESS")))
				.replace("%%CLASSID%%", sqlEscape(PubFun.GetJsonStr(json, "CLASSID")))
				.replace("%%AUTHKEY%%", sqlEscape(AuthKey))
		        .replace("%%SERVERADDRESS%%", sqlEscape(PubFun.GetJsonStr(json, "SERVERADDRESS")))
		        .replace("%%PORT%%", sqlEscape(PubFun.GetJsonStr(json, "PORT")))
		        .replace("%%GCMID%%", sqlEscape(GcmID))
				.replace("%%LASTLOGINMILISECONDS%%", String.valueOf(System.currentTimeMillis())); 
		        
				// The delete and the insert run one after the other with no wrapping transaction
				// in this code, so if the insert fails, SETUP is left empty.
				db.ExecuteQuery("DELETE FROM SETUP");
				db.ExecuteQuery(sql);
				// Reloads the fields from the stored row, so they match what the database holds;
				// its result does not change this method's return value.
				GetProfileInfo(AppSettings.AppContext);
			}
			catch(Exception e){
				status = false;
				Logger.log("Error SaveSetupData " + e.toString(), true);
			}
			return status;
		}
		
	}
	
	/**
	 * Location state kept in three tiers: the latest fix, the fix before it (filled by SetGPSInfo)
	 * and the last fix recorded as uploaded (filled by SetPreUploadGpsInfo).
	 */
	public final static class GPS{
		public static double CurrentLat = 0;
		public static double CurrentLon = 0;
		public static String CurrentGpsProvider = "NOT-SET";
		public static long CurrentGpsTimeMilliSecond = 0;
		public static String CurrentGpsTime = "";
		public static long CurrentGpsProviderTime=0;
		
		public static double PreLat = 0;
		public static double PreLon = 0;
		public static String PreGpsProvider = "";
		public static long PreGpsTimeMilliSecond = 0;
		public static String PreGpsTime = "";
	    public static long PreGpsProviderTime=0;
		
		public static double PreUploadedLat = 0;
	    public static double PreUploadedLon = 0;
		public static String PreUploadedTime = "";
	    public static String PreUploadGpsProivider = "";
	    public static long PreUploadTimeInMilliSecond = 0;
	    
	    /**
	     * Counts consecutive zero readings; GpsErrorTimeMilliSecond marks the first one in the
	     * current run, and both reset on the next valid fix.
	     */
	    public static long GpsErrorCount = 0; 
	    public static long GpsErrorTimeMilliSecond = 0;
	    
	    public static float Accuracy=0;
	    public static float Speed=0;
	    /**
	     * Whole seconds between the fix and the moment SetGPSInfo ran.
	     */
	    public static long GpsAgeInSeconds=0;
		
		/**
		 * Marks the current fix as the upload point that DistanceTravelledFromPreviousUploadPoint
		 * measures from.
		 */
		public static final void SetPreUploadGpsInfo(){
			PreUploadedLat = CurrentLat ;
			PreUploadedLon = CurrentLon;
			PreUploadedTime =CurrentGpsTime;
			PreUploadGpsProivider = CurrentGpsProvider;
			PreUploadTimeInMilliSecond = CurrentGpsTimeMilliSecond;
		}
		
		/**
		 * Shifts the current fix into the Pre fields and stores the new one. A latitude or
		 * longitude of exactly 0 is treated as a failed reading and only updates the error
		 * counters.
		 */
		public static final void SetGPSInfo(double latitude , double longtude, String provider, Location location){
			// location is read only in this branch, so a non-zero fix needs a non-null Location.
			if(latitude!=0 && longtude!=0){
				PreLat= CurrentLat;
				PreLon= CurrentLon;
				PreGpsProvider = CurrentGpsProvider;
				PreGpsTimeMilliSecond = CurrentGpsTimeMilliSecond;
				PreGpsProviderTime=CurrentGpsProviderTime;
				PreGpsTime = CurrentGpsTime;
				
				CurrentLat = latitude;
				CurrentLon = longtude;
				CurrentGpsProvider = provider;
				// Two clocks are kept: the device time when the fix was stored, and the fix's own
				// time from Location.getTime().
				CurrentGpsTimeMilliSecond = PubFun.GetTimeMilliSecond();
				CurrentGpsProviderTime=location.getTime();
				CurrentGpsTime = PubFun.GetCurrentDateTime();
				
				GpsErrorCount = 0;
				GpsErrorTimeMilliSecond = 0;
				
				Speed = location.getSpeed();
				Accuracy = location.getAccuracy();
				// For example, a fix taken 5,000,000,000 ns before now gives 5000 ms from
				// GpsInformationAgeInMillisecond, which becomes 5 seconds here.
				GpsAgeInSeconds = GpsInformationAgeInMillisecond(location)/1000;
				
			}
			else{ //zero GPS
				
				Logger.logAlert("GPS values found 0");
				// Only the first zero reading in a run records the time, so the stored time shows
				// how long readings have been failing.
				if(GpsErrorCount == 0){
					GpsErrorTimeMilliSecond = PubFun.GetTimeMilliSecond();
				}
				GpsErrorCount = GpsErrorCount + 1;
			}
		}
		
		/**
		 * Great-circle distance in whole metres from the last upload point to the current fix,
		 * using the haversine formula. Until SetPreUploadGpsInfo has run, the upload point is 0,0.
		 */
		public static long DistanceTravelledFromPreviousUploadPoint()
		{
		    try {
		        double lat1 = PreUploadedLat;
		        double lng1 = PreUploadedLon;
		        double lat2 = CurrentLat;
		        double lng2 = CurrentLon;
		        // Mean Earth radius in metres. For example, a latitude change of 0.001 degrees is
		        // 1.745e-5 radians, and 6371000 times that rounds to 111 m.
		        double Radius = 6371000;    
		        double dLat = Math.toRadians(lat2-lat1);
		        double dLng = Math.toRadians(lng2-lng1);
		        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		                   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
		                   Math.sin(dLng/2) * Math.sin(dLng/2);
		        // a is the squared half-chord; 2·asin(√a) turns it into the central angle in
		        // radians.
		        double c = 2 * Math.asin(Math.sqrt(a));
		        return Math.round(Radius * c);
		    } catch (Exception e) {
		        Logger.log("Erro in DistanceTravelledFromPreviousUploadPoint" + e.toString(), true);
		    }
		    return 0;
		}
		
		/**
		 * On API 17 and above the age comes from the monotonic elapsed-realtime clock, which is
		 * not affected by changes to the wall clock. Older versions subtract the fix's wall-clock
		 * time from the current time.
		 */
		@SuppressLint("NewApi")
		public static long GpsInformationAgeInMillisecond(Location location)
		{
				// Nanoseconds are divided by 1,000,000 so both branches return milliseconds.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
					return  ((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos() )/1000000);
				
				return (PubFun.GetTimeMilliSecond()- location.getTime());
		}
		
		/**
		 * Checks whether the GPS provider is enabled, stores the answer in AppSettings.GPSEnabled
		 * and returns it. The system-service lookup is outside the try, so AppSettings.AppContext
		 * must already be set.
		 */
		public static boolean CheckGPSEnable() {
			final LocationManager manager = (LocationManager) AppSettings.AppContext.getSystemService( Context.LOCATION_SERVICE );
			try {
				if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER )  ) {
				    AppSettings.GPSEnabled = true;
				}
				else
					AppSettings.GPSEnabled = false;
			} catch(Exception ex) {
				Logger.log("CheckGPSEnable" + ex.toString(), true);
			}
			
			// If the provider check throws, the value stored by the previous call is returned.
			return AppSettings.GPSEnabled;
		}
		 /**
		  * Converts a count over a span of seconds into a per-minute rate, e.g. 30 over 120 s
		  * gives 15. Seconds of 0 makes the double division return Infinity, or NaN when the count
		  * is also 0.
		  */
		 public static double SpeedPerMinute(double CounterDifference, double Seconds) {
		        return CounterDifference / (Seconds / 60);
		    }
	}
	
	public static Thread MainTaskThread = null;
	
public static boolean gcmUpdateAlerts = false;
    
    /**
     * Per-table entry for the sync lists in AppSettings: the table's name, when it may next be
     * checked and how many checks have been tried.
     */
    static class CountSetting{
    	public String TableName = "";
    	public long NextCheckTime = 0;
    	public int AttemptCheckCount = 0;
    	
    	public CountSetting(String tableName){
    		// The first check becomes due one second after the entry is created.
    		NextCheckTime = System.currentTimeMillis() + 1000;
    		AttemptCheckCount = 0;
    		this.TableName = tableName;
    	}
    }
    
    /**
     * Connection state refreshed by SetNetworkType; is3g and the other readers rely on the exact
     * strings it stores.
     */
    public static final class Network{
		public static boolean NetworkEnabled = false;
		public static long NetworkInfoSetTimeInMillisecond = 0;
		public static String NetworkType = "NOT-SET"; 
		public static boolean  Wifi = false;
		public static String NetworkSubType = "NOT-SET"; 
		public static int     NetworkSubTypeValue = 0; 
		public static boolean  HighSpeedNetwork = false; 
		public static String  MobileNetworkOperatorName = "NOT-SET";
		public static String  MobileSimSerialNumber = "NOT-SET";
		/**
		 * Both system services are fetched on first use and cached for later calls.
		 */
		public static TelephonyManager tm; 
		public static ConnectivityManager manager;
		public static int signal;
		public static boolean Speed2G = false;
		public static boolean Speed3G = false;
		
		/**
		 * Refreshes the Network fields from the active connection. It returns false only when no
		 * connection is available; a missing system service, or an exception while reading, still
		 * returns true.
		 */
		@SuppressLint("MissingPermission")
		public static boolean SetNetworkType(Context context) {
			try{
				if (Network.tm==null)
				 Network.tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				if (Network.manager==null)
				 Network.manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				
				// Without either service nothing is updated and the previous values stay.
				if(Network.tm == null || Network.manager == null){
					return true;
				}
				
				
				if (Network.manager.getActiveNetworkInfo() != null && Network.manager.getActiveNetworkInfo().isAvailable()){
					
					try {
						// A network that is neither mobile nor Wi-Fi, or is not connecting, is
						// recorded by its type name.
						Network.Wifi = false;
						if( Network.manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE && Network.manager.getActiveNetworkInfo().isConnectedOrConnecting())
						{	
							Network.NetworkType =  "MOBILE";
						}
						else if(Network.manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI && Network.manager.getActiveNetworkInfo().isConnectedOrConnecting())
						{
							Network.Wifi = true;
							Network.NetworkType =  "WIFI";
						}
						else
							Network.NetworkType =  "Unknown " + Network.manager.getActiveNetworkInfo().getTypeName();
						
						// Besides the returned flag, this call sets Speed2G and Speed3G as a side
						// effect.
						Network.HighSpeedNetwork = IsHighSpeedNetwork(Network.manager.getActiveNetworkInfo().getSubtype());
						Network.NetworkSubTypeValue = Network.manager.getActiveNetworkInfo().getSubtype();
						Network.NetworkSubType =  NetworkSubTypeName(Network.NetworkSubTypeValue);
						// The operator name falls back to the SIM operator name and then to
						// "Unknown" when both are empty.
						if (PubFun.IsNull(Network.tm.getNetworkOperatorName()).length() > 0)
							Network.MobileNetworkOperatorName =  Network.tm.getNetworkOperatorName();
						else if (PubFun.IsNull(Network.tm.getSimOperatorName()).length() > 0) 
							Network.MobileNetworkOperatorName = Network.tm.getSimOperatorName();
						else 
							Network.MobileNetworkOperatorName =  "Unknown";
						
							// NetworkEnabled and its timestamp are set only when every read above
							// succeeded; an exception leaves them at their previous values.
							Network.NetworkEnabled = true;
							Network.NetworkInfoSetTimeInMillisecond = System.currentTimeMillis();
					}				
					catch (Exception e) {
						Logger.Console("[PubVar:Network] *ERROR* IN SetNetworkType :: " + e.toString());
					}
					
					
				}else{
					// With no available connection, every descriptive field is set to a "no
					// network" value so stale data from an earlier connection is not reported.
					Network.HighSpeedNetwork = false;
					Network.Wifi = false;
					Network.NetworkSubType = "";
					Network.NetworkType = "NO-NETWORK";
					Network.MobileNetworkOperatorName = "NO-NETWORK";
					Network.MobileSimSerialNumber = "";
					Network.NetworkEnabled = false;
					return false;
				}
			}
			catch(Exception ex)
			{
				Logger.log("[PubVar:Network] *ERRROR* IN SetNetworkType :: error = " + ex.toString(), true);
			}
			return true;
		}
		
		/**
		 * Sorts a mobile subtype into high speed or not, and sets the Speed2G and Speed3G flags to
		 * match. For example, EDGE sets Speed2G true and Speed3G false and returns false, while
		 * LTE sets both flags and returns true.
		 */
		private static final boolean IsHighSpeedNetwork(int networkType) {
			 switch (networkType) {
		        case TelephonyManager.NETWORK_TYPE_1xRTT:
		        	Speed2G = false;
		        	Speed3G = false;
					return false;
		        case TelephonyManager.NETWORK_TYPE_CDMA:
		        	Speed2G = true;
		        	Speed3G = false;
					return false;
		        case  TelephonyManager.NETWORK_TYPE_EDGE:
		        	Speed2G = true;
		        	Speed3G = false;
					return false;
		        case TelephonyManager.NETWORK_TYPE_EVDO_0:
		        	Speed2G = true;
		        	Speed3G = true;
					return true;
		        case TelephonyManager.NETWORK_TYPE_EVDO_A:
		        	Speed2G = true;
		        	Speed3G = true;
					return true;
		        case TelephonyManager.NETWORK_TYPE_GPRS:
		        	Speed2G = false;
		        	Speed3G = false;
					return false;
		        case TelephonyManager.NETWORK_TYPE_HSDPA:
		        	Speed2G = true;
		        	Speed3G = true;
					return true;
		        case TelephonyManager.NETWORK_TYPE_HSPA:
		        	Speed2G = true;
		        	Speed3G = true;
					return true;
		        case TelephonyManager.NETWORK_TYPE_HSUPA:
		        	Speed2G = true;
		        	Speed3G = true;
					return true;
		        case TelephonyManager.NETWORK_TYPE_UMTS:
		        	Speed2G = true;
		        	Speed3G = true;
					return true;
		        case TelephonyManager.NETWORK_TYPE_EHRPD:
		        	Speed2G = true;
		        	Speed3G = true;
					return true;
		        case TelephonyManager.NETWORK_TYPE_EVDO_B:
		        	Speed2G = true;
		        	Speed3G = true;
					return true;
		        case TelephonyManager.NETWORK_TYPE_HSPAP:
		        	Speed2G = true;
		        	Speed3G = true;
					return true;
		        // IDEN sets both speed flags and still returns false, so the flags and the result
		        // disagree for this type.
		        case TelephonyManager.NETWORK_TYPE_IDEN:
		        	Speed2G = true;
		        	Speed3G = true;
					return false;
		        case TelephonyManager.NETWORK_TYPE_LTE:
		        	Speed2G = true;
		        	Speed3G = true;
					return true;
		        // Unknown
		        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		        // Any subtype not listed, including UNKNOWN, clears both flags and is not high
		        // speed.
		        default:
		        	Speed2G = false;
		        	Speed3G = false;
					return false;
			    }
		}
			
		/**
		 * True only for a mobile connection whose stored subtype name is HSPA, HSDPS, HSUPA or
		 * UMTS; HSPAP, LTE and the others report false.
		 */
		public static boolean is3g(){
			boolean status = false;
			try {
				// "HSDPS" is the text NetworkSubTypeName stores for HSDPA, so the two methods must
				// be changed together.
				if (PubVar.Network.NetworkType.equals("MOBILE") && (PubVar.Network.NetworkSubType.equals("HSPA") || PubVar.Network.NetworkSubType.equals("HSDPS") || PubVar.Network.NetworkSubType.equals("HSUPA") || PubVar.Network.NetworkSubType.equals("UMTS"))){
					Logger.Console("[PubVar] $is3g$ : 3G Network is available");
					return true;
				}
				
				Logger.Console("[PubVar] $is3g$ : 3G Network is not available");
			
			} catch (Exception ex) {
				Logger.log("[PubVar:Network] *ERROR* IN is3g :: error = " + ex.toString(), true);
				status = false; 
			}
			
			return status;
		}
		
		/**
		 * Turns mobile data on through the hidden ConnectivityManager method found by reflection,
		 * only when isDataEnable reports it off; a failure is logged to the console and otherwise
		 * ignored.
		 */
		public static void networkEnable(Context context){
			try {
				if (!isDataEnable(context)) {
					try {
						ConnectivityManager dataManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						// The method is looked up by name at run time, so it throws when the
						// platform does not have it.
						Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
						dataMtd.setAccessible(true);
						dataMtd.invoke(dataManager, true);
					} catch (Exception ex) {
						Logger.Console("[PubVar:Network] *ERROR* IN networkEnable :: error = " + ex.toString());
						
					}
				}
			} catch (Exception ex) {
				Logger.log("[PubVar:Network] *ERROR*  networkEnable :: error = " + ex.toString(), true);
			}
		}
		
		/**
		 * Does the reverse of networkEnable: it turns mobile data off through the same reflected
		 * method, and only when data is reported on.
		 */
		public static void networkDisable(Context context){
			if (isDataEnable(context)) {
				try {
					ConnectivityManager dataManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
					dataMtd.setAccessible(true);
					dataMtd.invoke(dataManager, false);
				} catch (Exception ex) {
					Logger.log("[PubVar:Network] *ERROR* IN networkDisable :: error = " + ex.toString(), true);
					
				}
			}
		}
		
		/**
		 * Reads the mobile-data setting through a hidden getter found by reflection on the
		 * service's runtime class; any failure gives false.
		 */
		public static boolean isDataEnable(Context context){
			boolean enable = false;
			try {
				ConnectivityManager dataManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Because a failure here returns false, networkEnable will then attempt to enable
				// data and networkDisable will do nothing.
				Class<?> dataManagerClass = Class.forName(dataManager.getClass().getName());
				Method dataMtd = dataManagerClass.getDeclaredMethod("getMobileDataEnabled");
				dataMtd.setAccessible(true);
				enable = (Boolean) dataMtd.invoke(dataManager);
			} catch (Exception ex) {
				Logger.log("[PubVar:Network] *ERROR* IN isDataEnable :: error = " + ex.toString(), true);
			}
			return enable;
		}
		
		
		 /**
		  * Readable name for a mobile subtype; the result is stored in NetworkSubType and matched
		  * as a string by is3g.
		  */
		 private static final String NetworkSubTypeName(int networkType) {
		        switch (networkType) {
		        case TelephonyManager.NETWORK_TYPE_1xRTT:
		        	return "1xRTT";
		        case TelephonyManager.NETWORK_TYPE_CDMA:
		        	return "CDMA";
		        case TelephonyManager.NETWORK_TYPE_EDGE:
		        	return "EDGE";
		        case TelephonyManager.NETWORK_TYPE_EVDO_0:
		        	return "EVDO_0";
		        case TelephonyManager.NETWORK_TYPE_EVDO_A:
		        	return "EVDO_A";
		        case TelephonyManager.NETWORK_TYPE_GPRS:
		        	return "GPRS";
		        case TelephonyManager.NETWORK_TYPE_HSDPA:
		        	return "HSDPS";
		        case TelephonyManager.NETWORK_TYPE_HSPA:
		        	return "HSPA";
		        case TelephonyManager.NETWORK_TYPE_HSUPA:
		        	return "HSUPA";
		        case TelephonyManager.NETWORK_TYPE_UMTS:
		        	return "UMTS";
		        case TelephonyManager.NETWORK_TYPE_EHRPD:
		        	return "EHRPD";
		        case TelephonyManager.NETWORK_TYPE_EVDO_B:
		        	return "EVDO_B";
		        case TelephonyManager.NETWORK_TYPE_HSPAP:
		        	return "HSPAP";
		        case TelephonyManager.NETWORK_TYPE_IDEN:
		        	return "IDEN";
		        case TelephonyManager.NETWORK_TYPE_LTE:
		        	return "LTE";
		        // Unknown
		        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		        	return "UNKNOWN";
		        default:
		        	// UNKNOWN is the platform's own unknown constant; UNKNOWNVALUE marks any
		        	// number this switch does not list.
		        	return "UNKNOWNVALUE";
			    }
		}
	}
	
	
	
	/**
	 * Thin wrapper over getUniqueID that returns an empty string, not a random value, if the call
	 * throws.
	 */
	@SuppressLint("MissingPermission")
	public static String getIMEI(Context context){
		try{
			return getUniqueID(context); 
		}
		catch(Exception ex)
		{
			Logger.log("[PubFun] $getIMEI$ :: error = " + ex.toString(), true);
			return "";
		}
	}

	/**
	 * Picks the first usable identifier from a chain of sources. A candidate shorter than 5
	 * characters moves on to the next: device id, then ANDROID_ID, then "subsID" plus the
	 * subscriber id, then a random UUID.
	 */
	@SuppressLint("MissingPermission")
	public static String getUniqueID(Context context) {
		try {
			String imei = "";
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId is called twice, once for the null test and once for the value.
			if (telephonyManager.getDeviceId()!=null)
				imei= telephonyManager.getDeviceId();
			if (imei.length()<5){ // Fall back to ANDROID_ID when no device id is available
				imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			if (imei.length()<5){
				// String concatenation turns a null subscriber id into the text "null", so this
				// step never leaves a null value.
				imei = "subsID" + ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			}
			if (imei.length()<5) {
				imei = String.valueOf(UUID.randomUUID());
			}
			return imei;
		} catch (Exception ex) {
			Logger.log("Error getUniqeID"+ ex.toString(), true);
			// Any exception, for example a null returned by one of the lookups, gives a fresh
			// random UUID, so the result can differ from one call to the next.
			return  String.valueOf(UUID.randomUUID());
		}

	}

	/**
	 * Inserts one APPMASTER row for each element of the APPTYPES array in the JSON object.
	 */
	public static void saveAppTypeData(JSONObject jobj)
	{
		try
		{
			JSONArray jArray = PubFun.GetJsonArray(jobj, "APPTYPES");

			// getString throws when an element lacks one of the four keys; that ends the loop, and
			// the rows inserted before it stay in the table.
			for(int i=0;i<jArray.length();i++)
			{
				InsertIntoAppTypeTable ( jArray.getJSONObject(i).getString("APPCODE")
						,jArray.getJSONObject(i).getString("APPNAME")
						,jArray.getJSONObject(i).getString("APPICONPATH")
						, jArray.getJSONObject(i).getString("APPDESCRIPTION"));
			}

		}
		catch(Exception ex)
		{
			Logger.log("Error in saveAppTypeData"+ ex.toString(), true);
		}

	}

	/**
	 * Fills the INSERT template with escaped values and runs it through the shared database on
	 * AppSettings.AppContext, logging any failure.
	 */
	public static void InsertIntoAppTypeTable(String AppCode, String AppName ,String AppIconPath,String AppDescription ) {
		try {
			String SQL="INSERT INTO APPMASTER(AppCode ,AppName, AppDescription, AppIconWebPath)VALUES('%%AppCode%%', '%%AppName%%','%%AppDescription%%','%%AppIconWebPath%%')";
			// Each value is escaped before it is substituted, so a name such as O'Brien is stored
			// as the literal 'O''Brien'.
			SQL=SQL.replace("%%AppCode%%",sqlEscape(AppCode)).replace("%%AppName%%",sqlEscape(AppName)).replace("%%AppDescription%%",sqlEscape(AppDescription)).replace("%%AppIconWebPath%%",sqlEscape(AppIconPath));
			VMS3DB.getInstance(AppSettings.AppContext).ExecuteQuery(SQL);
		}
		catch (Exception ex)
		{
			Logger.log("Error in InserIntoAPptypeTable"+ ex.toString(), true);
		}

	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String sqlEscape(String value) {
		// A null value comes back as null, and String.replace throws NullPointerException when its
		// replacement is null, so a null field fails the whole insert and is caught by the caller.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns "height,width" in pixels for the file behind the given URI, e.g. "1080,1920", or
	 * "0,0" if an exception occurs before the sizes are read.
	 */
	public static String getHeightWidth(String Uri){
		int imageHeight=0;
		int imageWidth=0;
		try{

			String realFilePath = PubFun.getRealPathFromURI( Uri);
			BitmapFactory.Options resampledBitmap = new BitmapFactory.Options();
			// Only the image header is decoded, so the size is found without loading the pixels
			// into memory.
			resampledBitmap.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(realFilePath, resampledBitmap );
			imageHeight = resampledBitmap.outHeight;
			imageWidth = resampledBitmap.outWidth;

		}
		catch(Exception ex)
		{
			Logger.log("Error in getHeightWidth"+ ex.toString(), true);
		}
		return String.valueOf(imageHeight)+","+String.valueOf(imageWidth);
	}


	/**
	 * Builds a display name from the build manufacturer and model, without repeating the
	 * manufacturer when the model already starts with it.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The test is case-sensitive: manufacturer "acme" with model "acme x1" gives "Acme x1",
		// while model "X1" gives "Acme X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	/**
	 * Upper-cases only the first character and leaves the rest unchanged; null or empty gives "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	/**
	 * Collects the APPCODE values from APPMASTER. Several rows give a comma-terminated list such
	 * as "A,B,", one row gives just "A", and no rows or an error give "".
	 */
	public static String getAppTypes(Context context)
	{
		String AppCodes = "";
		try
		{
			Cursor cursor = VMS3DB.getInstance(context).FireQuery("SELECT APPCODE FROM APPMASTER");
			if (cursor!= null && cursor.getCount() > 0){
				// Only the multi-row path appends commas, which is why a single code has no
				// trailing separator.
				if(cursor.getCount()>1) {
					while (cursor != null) {
						AppCodes = AppCodes + cursor.getString(cursor.getColumnIndex("APPCODE")) + ",";
						if (!cursor.moveToNext())
							break;
					}
					cursor.close();
				}
				else{
					AppCodes = cursor.getString(cursor.getColumnIndex("APPCODE")) ;
					cursor.close();
				}
			}

		}
		catch (Exception ex)
		{
			Logger.log("Error in getAppTypes "+ ex.toString(), true);
			AppCodes = "";
		}
		return AppCodes;
	}
	/**
	 * Counts the Images rows for one complaint number and shows the count in the given TextView; a
	 * failure is logged and leaves the text as it was.
	 */
	public static void ShowImageCount(String DigitalChildId, String ComplaintNo, VMS3DB db , TextView tv_imagecount) {
		Cursor cursor = null;
		try {
			String SQL = "SELECT COUNT(IMAGEID) AS CountImage FROM Images WHERE COMPLAINTNO ='%%COMPLAINTNO%%'";
			// replaceAll treats the first argument as a regular expression, and the (?i) prefix
			// makes the placeholder match in any letter case.
			SQL = SQL.replaceAll("(?i)"+"%%COMPLAINTNO%%", sqlEscape(ComplaintNo));

			cursor = db.FireQuery(SQL);
			if (cursor != null && cursor.getCount() > 0)
			{
				// COUNT returns one row even when no images match, so the label shows 0 in that
				// case.
				tv_imagecount.setText("Image Count : " + PubFun.isNULL(cursor, "CountImage", "0"));
			}

		}
		catch (Exception ex)
		{
			Logger.Console("[sales]:[ShowImageCount]:" + ex.toString());
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}

		}
	}

    /**
     * A separate field from AppSettings.map; the two are not linked.
     */
    public static Map<String,String> map;

	/**
	 * Cleared by GetProfileInfo when a profile with a non-zero teacher id loads.
	 */
	public static boolean AuthenticationFailed;

}
