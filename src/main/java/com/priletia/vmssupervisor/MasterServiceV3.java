/*
 * Runs a sticky Android service whose background thread uploads unsent complaints and their images
 * to the server, then records each confirmed upload locally. onStartCommand stores the context and
 * starts one worker thread, held in PubVar.MainTaskThread. Each pass drains queued commands and,
 * when due, posts every unsent complaint row through VolleyWebService and streams every unsent
 * image over a raw socket, then sleeps 30 seconds. Confirmation drives the bookkeeping: a web
 * reply containing success fills the post-sync UPDATE from the reply's keys, and an "ok" socket
 * reply marks that image sent with its upload time. Other helpers download complaint-type images
 * and store their paths, load server rows into tables by filling an insert template per JSON
 * object, and read or delete the log file.
 */
package com.priletia.vmssupervisor;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class MasterServiceV3 extends Service {
	private static final String EndTransmeter = "</vms>";
	/**
	 * The fixed size, in bytes, of every socket upload header: GetHeaderData pads to it and
	 * SendImage refuses a header of any other length. The <vms> marker opens that header and
	 * </vms> follows the file bytes.
	 */
	private static final int HeaderLength = 1000;
	private static final String StartTransmeter = "<vms>";
	private Context ServiceContext;
	/**
	 * Built once when the class loads, so PubVar.AppSettings.AppPath must already be set by then;
	 * downloaded complaint-type images are saved here under their bare file names.
	 */
	static final String OutPutProfilePath = PubVar.AppSettings.AppPath
			+ "/ComplaintImages/";

	// Get All Complaints Which are not uploaded
	final String ComplaintUpload = "SELECT COMPLAINTID AS ID ,  CITYID, COMPLAINTNO, COMPLAINTTYPEID, COMPLAINTDESCRPTION as COMPLAINTTEXT, IMAGECOUNT, COMPLAINTDATE, COMPLAINTUPDATED,ZONEID FROM COMPLAINTS WHERE SYNCFLAG= '0' ";
	/**
	 * onPostWebserviceCommand replaces %%ID%% with the row's ID, case-insensitively, once the
	 * server answers with success; until then the complaint keeps SYNCFLAG '0' and is selected
	 * again on the next pass.
	 */
	final String ComplaintUploadPostSync = "UPDATE COMPLAINTS SET SYNCFLAG = '1' WHERE COMPLAINTID = '%%ID%%'";
	/**
	 * The profile values are read from SETUP each time the query runs, so a profile loaded after
	 * the service started reaches the upload. Every selected column becomes a key=value pair in
	 * the upload header.
	 */
	final String ComplaintUploadWithImage = "SELECT 'SP_mycity_img' AS SPNAME, IMAGEID AS ID,"
			+ "(SELECT TEACHERID FROM SETUP LIMIT 1)"
			+ " AS USERID,"
			+ "(SELECT AUTHKEY FROM SETUP LIMIT 1)"
			+ " AS AUTHKEY, IMAGEPATH AS PATH, IMAGEENTRYDATE, LAT, LON, GPSTYPE,ACCURACY,"
			+ "(SELECT USERNAME FROM SETUP LIMIT 1)"
			+ " AS MOBILENO, COMPLAINTNO FROM IMAGES WHERE SYNCFLAG='0' and LENGTH(IMAGEPATH)>0 and IMAGESAVEFLAG = '1' ";
	/**
	 * %%UPLOADDATE%% is filled with the time each image is confirmed.
	 */
	final String ComplaintUploadWithImagePostSync = "UPDATE IMAGES SET SYNCFLAG='1', UPLOADDATE= '%%UPLOADDATE%%' WHERE IMAGEID='%%ID%%'";

	// * Query to Delete Complaint Image which are already uploaded and kept in
	// SDCARD
	final String DeleteComplaintImageSql = "SELECT IMAGEID, IMAGEPATH FROM IMAGES WHERE SYNCFLAG = '1' or IMAGEPATH IS NULL";

	/**
	 * 60,000 ms; the other intervals are multiples of it, e.g. UpdateComplaintTypeInterval is 8 ×
	 * 60 × 60,000 = 28,800,000 ms.
	 */
	final long Interval_1Min = 1 * 60 * 1000;
	long UpdateImagesInterval = 30 * Interval_1Min;
	/**
	 * The time in ms at which the worker may next upload; starting at 0 makes the first pass due
	 * at once.
	 */
	long UpdateImagesLastTime = 0;
	final long sendLogInterval = 30 * Interval_1Min;
	long LastLogSendTime = 0;
	final long UpdateComplaintTypeInterval = 8 * 60 * Interval_1Min;
	long UpdateComplaintListLastTime = 0;
	final long SyncAlertTime = 15 * Interval_1Min;
	long UpdateSyncAlertTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Raised before the location request, so a failure in that request leaves the flag
			// set.
			PubVar.AppSettings.isMasterServiceRunning = true;
			Logger.Console("[MasterService] *MESSAGE* FOR $OnCreate$ :: Starting Master Service");
			// the device's location fixes reach PubVar.GPS while the service runs
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
					LocationManager.GPS_PROVIDER, Interval_1Min, 10, new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							// Called on the main thread's looper, since the request is made from
							// onCreate without a Looper argument; each fix, at most one per 60,000
							// ms and 10 m, overwrites the shared GPS state.
							PubVar.GPS.SetGPSInfo(location.getLatitude(), location.getLongitude(), location.getProvider(), location);
						}
					});
		} catch (Exception e) {
			Logger.log("[MasterService] *ERROR* IN $OnCreate$ :: error = "
					+ e.toString(), true);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		try {
			Logger.Console("[MasterService] *MESSAGE* FOR $onLowMemory$ :: Running on Low Memory");
		} catch (Exception e) {
			Logger.log("[MasterService] *ERROR* IN $onLowMemory$ :: error = "
					+ e.toString(), true);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent) {

		try {

			// Clearing PubVar.authentication also breaks the worker's while condition, so the loop
			// stops at its next check even when the interrupt arrives outside sleep.
			if (PubVar.MainTaskThread.isAlive()) {
				PubVar.authentication = false;
				PubVar.MainTaskThread.interrupt();
				MasterServiceTimerIsRunning = false;
			}
			super.onTaskRemoved(rootIntent);
		} catch (Exception e) {
			Logger.log("[MasterService] *Error in $ontastremoved$*" + e.toString(), true);
		}

	}

	@Override
	public void onDestroy() {
		try {
			PubVar.AppSettings.isMasterServiceRunning = false;
			Logger.Console("[MasterService] *MESSAGE* FOR $onDestory$ :: Destroying Master Service");
			// the worker ends with the service; a new start begins another
			if (PubVar.MainTaskThread != null)
				PubVar.MainTaskThread.interrupt();
			super.onDestroy();

		} catch (Exception e) {
			Logger.log("[MasterService] *ERROR* IN $onDestory$ :: error = "
					+ e.toString(), true);
		}

	}

	/**
	 * Only SUCCESS is treated as a result. A result containing "volley" or
	 * "noconnectionerror" (any case) counts as a failed download. Anything else is taken as the
	 * saved file path and put into %filepath% of the UpdateQuery built in downloadImages.
	 */
	VolleyWebService.VolleyFileDownloadCallBack DownloadBranchImageCallBack = new VolleyWebService.VolleyFileDownloadCallBack() {

		@Override
		public void CallBack(String taskName, String result, int actionIndex,
				Map<String, String> params) {
			try {
				if (actionIndex == VolleyWebService.SUCCESS) {

					if (result.toLowerCase().contains("noconnectionerror")
							|| result.toLowerCase().contains("volley")) {
						Logger.log("Error downloading file ", true);
					} else {
						// The update query from downloadImages carries the literal %filepath%
						// placeholder; String.replace is literal, so a path containing '$' or '\'
						// goes in unchanged.
						String updatequery = params.get("UpdateQuery")
								.replace("%filepath%", result);

						VMS3DB.getInstance(ServiceContext).ExecuteQuery(
								updatequery);
					}
				} else {
					Logger.Console("VolleyFileDownloadError: " + taskName
							+ " : " + result);
				}
			} catch (Exception e) {
				Logger.log("error in startmaintask" + e.toString(), true);
			}

		}

	};



	/**
	 * Stamps the current date-time on the SYNCMASTERSTATUS row whose TABLENAME matches; a name
	 * with no row changes nothing.
	 */
	private void UpdateLastSyncStatusDate(String TableName) {
		try {

			VMS3DB db = VMS3DB.getInstance(ServiceContext);
			db.ExecuteQuery("UPDATE SYNCMASTERSTATUS SET LastSyncDate='"
					+ PubFun.GetCurrentDateTime() + "' where TABLENAME='"
					+ TableName + "'");

		} catch (Exception e) {
			Logger.log("Error in [UpdateSyncStatuDate] [MasterService]"
					+ e.toString(), true);

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.Console("[MasterService] *MESSAGE* FOR $onStartCommand$ :: Start Command");

		try {
			PubVar.AppSettings.isMasterServiceRunning = true;
			// ServiceContext is first set here, not in onCreate, and the worker and callbacks read
			// it, so the worker may only start after this assignment.
			ServiceContext = this;

			// A new worker starts only when none is running, so one loop uploads at a time.
			if (PubVar.MainTaskThread == null || !PubVar.MainTaskThread.isAlive()) {
				StartMainTask();
			}

			Logger.Console("[MasterService] *MESSAGE* FOR $onStartCommand$ :: Master Service Created and All Services Initialized");

		} catch (Exception e) {
			PubVar.AppSettings.isMasterServiceRunning = false;
			Logger.log("[MasterService] *ERROR* IN $onStartCommand$ :: error = "
					+ e.toString(), true);
		}
		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then runs again and, with no live worker, starts a new one.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	/**
	 * Creates and starts the worker and publishes it in PubVar.MainTaskThread, replacing any
	 * earlier reference; onStartCommand calls this only when no worker is alive.
	 */
	private void StartMainTask() {
		PubVar.MainTaskThread = new Thread() {
			@Override
			public void run() {
				MasterServiceTimerIsRunning = true;
				long now = 0;
				// Loads the profile when it is missing, and sets authentication true only when
				// that load succeeds. If the profile was already found, the loop runs only if
				// PubVar.authentication is already true.
				if (PubVar.Profile.ProfileFound == false) {
					Logger.log(
							"In MasterService StartMainTask ProfileFound is False.",
							true);
					PubVar.Profile.GetProfileInfo(ServiceContext);
					if (PubVar.Profile.ProfileFound) {
						PubVar.authentication = true;
					} else {
						Logger.log(
								"Very Critical Error, In MasterService StartMainTask Profile Was Not Found. Exiting StartMainTask.",
								true);
					}
				}

				// The loop runs until authentication is cleared, the profile is lost or the thread
				// is interrupted. An exception thrown before the sleep is logged, and the next
				// pass starts at once without waiting.
				while (PubVar.authentication && PubVar.Profile.ProfileFound) {
					try {
						now = PubFun.GetTimeMilliSecond();

						if (isInterrupted()) {
							break;
						}

						// the downloads that the front page queued
						while (!PubVar.AppSettings.MasterServiceCommandStack.empty())
							RunCommand(PubVar.AppSettings.MasterServiceCommandStack.pop());

						// Sending Data to Server

						if (PubVar.AppSettings.sendComplaint
								|| now > UpdateImagesLastTime
								&& PubVar.Network
										.isDataEnable(ServiceContext)) {

							// Reached when sendComplaint is set, whatever the data state, or when
							// the interval has passed and data is enabled, because && binds
							// tighter than ||. The next due time is set before uploading, e.g. now
							// = 1,000,000 gives 1,000,000 + 1,800,000 = 2,800,000 ms.
							UpdateImagesLastTime = now
									+ UpdateImagesInterval;
							// Cleared before the upload, so a request raised during this pass
							// triggers the next one.
							PubVar.AppSettings.sendComplaint = false;

							// Complaint rows go out through the web service first; the network
							// type is then refreshed because TrySendingImageData reads the
							// Speed3G, Wifi and Speed2G flags.
							SyncDataToServer(ComplaintUpload,
									ComplaintUploadPostSync,
									"WS_Bjp1_PostComplaints");

							// check for Not Uploaded Complaint images and
							// upload
							PubVar.Network.SetNetworkType(ServiceContext);
							TrySendingImageData(ComplaintUploadWithImage,
									ComplaintUploadWithImagePostSync);

						}

						if (now > LastLogSendTime
								&& PubVar.Network.isDataEnable(ServiceContext)) {
							// Only the due time moves here, by sendLogInterval (1,800,000 ms).
							LastLogSendTime = PubFun.GetTimeMilliSecond()
									+ sendLogInterval;
						}

						// An interrupt during this sleep throws InterruptedException, which ends
						// the loop as the isInterrupted check above does.
						sleep(30000);

					} catch (Exception e) {
						Logger.log(
								"[MasterService] *ERROR* IN $StartMainTask$ :: error = "
										+ e.toString(), true);
						// An InterruptedException from sleep ends the loop; onDestroy and
						// onTaskRemoved both send that interrupt.
						if (e instanceof InterruptedException)
							break;
					}
				}

				// Reset after the loop exits for any reason, including a profile that could not be
				// loaded.
				MasterServiceTimerIsRunning = false;
			}
		};
		PubVar.MainTaskThread.setName("VMS_MasterServicethread");
		PubVar.MainTaskThread.start();
	}

	/**
	 * Commands match case-insensitively, and each recognised one calls a single SyncMasterData
	 * method; unknown commands are only logged.
	 */
	private void RunCommand(String Command) {
		SyncMasterData sync = SyncMasterData.getInstance(ServiceContext, 1);
		if (Command.equalsIgnoreCase("TAGNAMES"))
			sync.StartThreadTagDownload(true);
		else if (Command.equalsIgnoreCase("APPMASTERSYNC"))
			sync.StartThreadAppMasterSync();
		else if (Command.equalsIgnoreCase("APPRESOURCES"))
			sync.StartThreadAppResource();
		else
			Logger.Console("[MasterService] no handler for command " + Command);
	}

	/**
	 * Uploads the rows of Sql one at a time through SendImage, within a 5-minute budget (300,000
	 * ms) counted from the start. It returns true if at least one image was confirmed and its row
	 * updated, and tries nothing unless a 3G, Wi-Fi or 2G flag is set.
	 */
	private Boolean TrySendingImageData(String Sql, String PostSyncQuery) {

		Boolean Success = false;

		try {

			if (PubVar.Network.Speed3G || PubVar.Network.Wifi || PubVar.Network.Speed2G) {

				long TrySendingImageDataEndTime = PubFun.GetTimeMilliSecond()
						+ (5 * Interval_1Min);

				Cursor c = VMS3DB.getInstance(ServiceContext).FireQuery(Sql);
				if (c == null) {
					return Success;
				}

				while (c != null) {

					// The budget is checked before each row, so an upload begun just before the
					// deadline still runs to its end; rows left over keep SYNCFLAG '0' and return
					// on the next pass.
					if (PubFun.GetTimeMilliSecond() < TrySendingImageDataEndTime) {

						String ImageID = PubFun.isNULL(c, "ID", "0");
						String ImagePath = PubFun.isNULL(c, "PATH", "");

						// A null ID falls back to "0", and such rows are skipped. SendImage reads
						// its header from the cursor's current row, so the cursor must not move
						// until it returns.
						if (ImageID.equalsIgnoreCase("0")) {
							Logger.Console("Invalid ImageID - It is 0");
						} else if (SendImage(ImageID, ImagePath, c,
								PostSyncQuery)) {
							Success = true;
						}

						if (c.moveToNext() == false)
							break;
					} else {
						break;
					}
				}

				c.close();
			}

		} catch (Exception e) {
			Logger.log(
					"[MasterService]:[TrySendingImageData]: " + e.toString(),
					true);
			Success = false;
		}

		return Success;

	}

	/**
	 * On its own thread, this downloads the image of each complaint type whose local column holds
	 * under 5 characters and whose web column holds over 5, then stores the saved path. A failed
	 * download yields "", so the row is picked again next time.
	 */
	private void StartComplaintImageDownloadThread(String WebImageColName,
			String LocalImageColName) {

		Thread imageDownloadThread = new Thread() {
			public void run() {

				VMS3DB db = VMS3DB.getInstance(MasterServiceV3.this);

				try {

					String SQL = "SELECT COMPLAINTTYPEID, "
							+ WebImageColName
							+ "  FROM COMPLAINTTYPE WHERE length("
							+ LocalImageColName + ") < 5 and length("
							+ WebImageColName + ")>5";

					Cursor c = db.FireQuery(SQL);
					if (c == null) {
						return;
					}

					while (c != null && c.getCount() > 0) {

						String id = PubFun.isNULL(c, "COMPLAINTTYPEID", "0");
						String wbimagepath = PubFun.isNULL(c,
								WebImageColName, "");

						if (wbimagepath.length() > 5) {
							String FileName = getBitmapFromURL(wbimagepath,
									OutPutProfilePath);

							// getBitmapFromURL returns "" on failure; this length check keeps that
							// value out of the table.
							if (FileName.length() > 1) {
								db.ExecuteQuery("update COMPLAINTTYPE set "
										+ LocalImageColName + "= '" + FileName
										+ "'" + " where COMPLAINTTYPEID = '"
										+ id + "'");
							}
						}

						if (c.moveToNext() == false)
							break;
					}

					c.close();

				} catch (Exception r) {
					Logger.log("Error in ConvertRowsWithFormat " + r.toString(),
							true);
				}

			}
		};

		imageDownloadThread.setName("GalleryDownload");
		imageDownloadThread.start();

	}

	// *Downloads complaint type images and saves them into the database by
	// using DownloadBranchImageCallBack
	// *Required Parameters are Fed into Map.
	// *webImageColName = Column In Web where Image Url Exits
	// *localImageColName = Column In Local DB where image should be downloaded
	// into.
	// *tableName = Table Name where Local Image Column belongs
	// *WebServiceName = Name of the service to use for CallBack.
	// *Idcolname = Id column used in the update query.

	public void downloadImages(String webImageColName,
			String localImageColName, String tableName,
			String webServiceName, String IDColName) {

		try {

			// Selects the same complaint-type rows as StartComplaintImageDownloadThread, but here
			// VolleyWebService does the download and the table update waits for
			// DownloadBranchImageCallBack.
			String GetAllRecentPhotoUrls = "SELECT COMPLAINTTYPEID, "
					+ webImageColName
					+ "  FROM COMPLAINTTYPE WHERE length("
					+ localImageColName + ") < 5 and length(" + webImageColName
					+ ")>5";

			Cursor AllListData = VMS3DB.getInstance(this).FireQuery(
					GetAllRecentPhotoUrls);
			if (AllListData == null) {
				return;
			}

			while (AllListData != null && AllListData.getCount() > 0) {

				String ServiceURL = PubFun.isNULL(AllListData, webImageColName,
						"0");

				// %filepath% is left for DownloadBranchImageCallBack to fill with the downloaded
				// path.
				String UpdateQuery = "Update " + tableName + " set "
						+ localImageColName + "= '" + "%filepath%" + "'"
						+ " where " + IDColName + "= "
						+ PubFun.isNULL(AllListData, IDColName, "0");

				// The ID value goes unquoted after IDColName, e.g. table COMPLAINTTYPE, column IMG
				// and id 4 give "Update COMPLAINTTYPE set IMG= '%filepath%' where COMPLAINTTYPEID=
				// 4". The "ID" entry carries the column name, not the row's value.
				Map<String, String> params = new HashMap<String, String>();
				params.put("ID", IDColName);
				params.put("UpdateQuery", UpdateQuery);

				VolleyWebService.getInstance(ServiceContext).ImageWebService(ServiceURL,
						params, webServiceName, ServiceContext,
						DownloadBranchImageCallBack);

				if (AllListData.moveToNext() == false)
					break;

			}

			AllListData.close();

		} catch (Exception e) {
			Logger.log("Error" + e.toString(), true);
		}
	}

	
	/**
	 * Sends one image: the 1000-byte header from the current cursor row, the file in chunks of up
	 * to 8000 bytes, then </vms>, and waits for a two-character reply. Only an "ok" reply followed
	 * by a successful post-sync update returns true. A missing file, a path of 5 characters or
	 * fewer, or a wrong-sized header returns false without connecting.
	 */
	private Boolean SendImage(String ImageID, String ImagePath, Cursor Header,
			String PostSyncQuery) {
		Boolean Success = false;
		Socket PhotoUploadSocket = new Socket(); // Conexion TCP/IP

		try {
			Logger.Console("Attempting to Send Image id " + ImageID);
			int ChunkSize = 8000; // Tamano del Stream
			// ----------------------------
			// Connect to file
			// ----------------------------

			File ImageFile;
			if (ImagePath != null && ImagePath.length() > 5) {

				// Every occurrence of "file:" is removed, e.g. "file:/a/b.jpg" becomes "/a/b.jpg".
				if (ImagePath.contains("file:")) {
					ImagePath = ImagePath.replace("file:", "");
				}

				ImageFile = new File(ImagePath);
				if (!ImageFile.exists())
					return false;
			} else {
				return false;
			}

			byte TBuffer[] = GetHeaderData(Header);
			// a header that does not fill the block exactly cannot be sent
			if (TBuffer.length != HeaderLength)
				return false;
			// Connect and read timeouts are 30000 ms.
			PhotoUploadSocket.setSoTimeout(30000);
			PhotoUploadSocket.connect(new InetSocketAddress(
					PubVar.Profile.ServerIPAddress, PubVar.Profile.ServerPort),
					30000);
			OutputStream out = PhotoUploadSocket.getOutputStream();

			// The header fills a fixed 1000-byte block ahead of the file bytes.
			out.write(TBuffer, 0, HeaderLength); // Envio el Header
			out.flush();

			// ----------------------------
			// Reading file from storage
			// ----------------------------
			byte buffer[] = new byte[ChunkSize];
			int Size = 0;
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(ImageFile));

			try {
				while ((Size = in.read(buffer)) > 0) {
					out.write(buffer, 0, Size);
					out.flush();
				}
				in.close(); // Fin de la lectura
			} catch (Exception e) {
				Logger.log("File Send Error id " + ImageID + " - "
						+ e.toString(), true);
				// the upload stops before the end marker, so it is not marked sent
				in.close();
				throw e;
			}

			// ----------------------------
			// Completion
			// ----------------------------
			TBuffer = EndTransmeter.getBytes();
			// The marker is ASCII, so its char length equals its byte length, 6.
			out.write(TBuffer, 0, EndTransmeter.length());
			out.flush();

			// ---------------------------
			// Successfully Received Response
			// ---------------------------
			InputStreamReader in2 = new InputStreamReader(
					PhotoUploadSocket.getInputStream());

			BufferedReader br2 = new BufferedReader(in2);

			// Pre-filled with spaces, so a reply cut short after "o" reads as "o " and fails the
			// check.
			char[] okbuffer = { ' ', ' ' };
			// the two characters may arrive apart
			int got = 0, n;
			while (got < 2 && (n = br2.read(okbuffer, got, 2 - got)) > 0)
				got += n;
			String ok = String.valueOf(okbuffer);

			// The comparison is exact and case-sensitive, so "OK" counts as an error.
			if (ok.equals("ok")) {
				Logger.Console("Send Data success id " + ImageID);
				Success = onPostSendImage(ImageID, PostSyncQuery);
			} else {
				Logger.Console("Send Data Error id " + ImageID
						+ ". Ok not received " + ok);
			}

			in2.close();
			br2.close();
			PhotoUploadSocket.close();
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {
			// Any failure, including a timeout, leaves the row unsent; closing the socket here
			// releases it when the normal close calls were skipped.
			Logger.log("[MasterService]:[SendImage]: " + e.toString(), true);
			Success = false;
			try {
				PhotoUploadSocket.close();
			} catch (IOException closeError) {
				Logger.log("[MasterService]:[SendImage]: " + closeError.toString(), true);
			}
		}

		return Success;
	}

	/**
	 * Builds "<vms>" plus col=value pairs joined by "&", then pads with spaces to HeaderLength
	 * bytes. Columns SPNAME and ID give "<vms>SPNAME=SP_mycity_img&ID=12" (31 chars) followed
	 * by 969 spaces.
	 */
	private static byte[] GetHeaderData(Cursor TableRow) {

		String TString = "";
		try {

			for (String cName : TableRow.getColumnNames()) {

				String SP = PubFun.isNULL(TableRow, cName, "");

				// An & goes before each pair once the text exceeds 3 characters; with SPNAME
				// first, every later pair gets one. Null values are taken with an empty default.
				if (TString.length() > 3) {
					TString = TString + "&";
				}

				TString = TString + cName + "=" + SP;

			}

			// Lengths are measured in bytes of the default charset, so multi-byte characters in
			// values use more of the 1000 bytes.
			TString = StartTransmeter + TString;
			// Padded to HeaderLength bytes. A longer header gets no padding, and SendImage then
			// refuses it.
			TString += stuffCharacters(HeaderLength - TString.getBytes().length, " ");

		} catch (Exception e) {
			Logger.log("[MasterService]:[GetHeaderData]: " + e.toString(), true);
		}

		return TString.getBytes();
	}

	/**
	 * Returns number spaces: 0 gives "", and a negative number fails in new char[] and also gives
	 * "".
	 */
	private static String stuffCharacters(int number, String stuffchar) {
		String result = "";
		try {
			char[] c = new char[number];
			java.util.Arrays.fill(c, ' ');
			result = new String(c);
		} catch (Exception e) {
			try {
				Logger.Console("Error stuffCharacters: " + e.toString());
			} catch (Exception ex) {
				Logger.log("[MasterService]:[stuffCharacters]: "
						+ ex.toString(), true);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Fills %%ID%% case-insensitively and %%UPLOADDATE%% with the current date-time, then runs the
	 * update. It returns ExecuteQuery's result, or false on an exception; e.g. ID 12 gives "...
	 * WHERE IMAGEID='12'".
	 */
	protected boolean onPostSendImage(String ImageID, String PostSyncQuery) {
		boolean updated = false;

		try {

			updated = VMS3DB.getInstance(ServiceContext).ExecuteQuery(
					PostSyncQuery.replaceAll("(?i)%%ID%%", ImageID).replace("%%UPLOADDATE%%", PubFun.GetCurrentDateTime()));

		} catch (Exception e) {
			Logger.log("[MasterService]:[onPostSendImage]: " + e.toString(),
					true);
		}

		return updated;

	}

	/**
	 * For IMAGES, each row's file at PathName is deleted when that path is over 5 characters long,
	 * then the row is deleted from Table by IDName, even when no file existed. An empty or null
	 * result does nothing beyond closing the cursor.
	 */
	private void DeleteImageFromSDCard(String Sql, String Table, String IDName,
			String PathName) {

		try {
			String ID = "";
			String Path = "";

			VMS3DB db = VMS3DB.getInstance(ServiceContext);

			Cursor c = db.FireQuery(Sql);

			if (c != null && c.getCount() > 0) {

				while (c != null) {
					Path = PubFun.isNULL(c, PathName, "");
					ID = PubFun.isNULL(c, IDName, "0");

					if (Table.equalsIgnoreCase("IMAGES")) {

						if (Path.length() > 5) {
							if (Path.contains("file:")) {
								Path = Path.replace("file:", "");
							}

							File ImagFile = new File(Path);
							if (ImagFile.exists()) {
								ImagFile.delete();
							}
						}

					}

					db.ExecuteQuery("DELETE FROM " + Table + " WHERE "
							+ IDName + " = '" + ID + "'");

					if (c.moveToNext() == false)
						break;
				}

				c.close();

			} else {
				if (c != null)
					c.close();
			}
		} catch (Exception e) {
			Logger.log("[MasterService]:[DeleteImageFromSDCard]: "
					+ e.toString(), true);
		}
	}

	/**
	 * Downloads src over HTTP into OutputPath under the text after the last '/', e.g.
	 * ".../img/a.png" is saved as OutputPath + "a.png". A src shorter than 20 characters returns
	 * "" without connecting. mkdir creates only the last directory level, and only IOException is
	 * caught here.
	 */
	public static String getBitmapFromURL(String src, String OutputPath) {

		try {

			if (src.length() < 20) {
				return "";
			}

			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();

			String name = src.substring(src.lastIndexOf('/') + 1);
			File wallpaperDirectory = new File(OutputPath);
			if (!wallpaperDirectory.exists()) {
				wallpaperDirectory.mkdir();
			}
			copyInputStreamToFile(input, new File(OutputPath, name));

			return OutputPath + name;

		} catch (IOException e) {
			Logger.log("[MasterService]:[getBitmapFromURL]: " + e.toString(),
					true);
			Log.e("getBmpFromUrl error: ", e.getMessage().toString());
			return "";
		}

	}

	/**
	 * Copies in 1024-byte reads until read returns 0 or -1, then closes both streams; a failure is
	 * logged, not thrown.
	 */
	public static void copyInputStreamToFile(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			Logger.log(
					"[MasterService]:[copyInputStreamToFile]: " + e.toString(),
					true);
		}
	}

	private VolleyWebService.VolleyWebServiceCallBack WebServiceUploadCallBackObj = new VolleyWebService.VolleyWebServiceCallBack() {
		@Override
		public void FuncWebServiceCalBack(String taskName, String result,
				int actionIndex, Map<String, String> params) {

			try {

				if (taskName.equalsIgnoreCase("WS_SYN_ALERT")) {
					// Parses the alert response; malformed JSON ends up in the catch
					PubFun.GetJsonStr(new JSONObject(result), "Message").length();
				}

				// Any reply containing "success" in any case counts, e.g. {"result":"Success"}.
				// The post-sync query and row ID come from the params that SyncDataToServer
				// attached to the request.
				if (result.length() > 0) {
					if (result.toLowerCase().contains("success")) {
						onPostWebserviceCommand(result,
								params.get("PostSyncDataQuery"),
								params.get("IdValue"));
					} else {
						Logger.Console("Server Data Posting Error Response ");
					}
				} else {
					Logger.Console("Error Posting Data. Server Response is empty ");
				}

			} catch (Exception e) {
				Logger.log(
						"Error in webserviceuploadcallbackobj" + e.toString(),
						true);
			}
		}
	};

	/**
	 * Sends each row of Sql as its own web-service request under the page name Page. The row is
	 * marked sent later, in WebServiceUploadCallBackObj, through PostSyncQuery and the row's ID.
	 */
	public void SyncDataToServer(String Sql, String PostSyncQuery, String Page) {

		try {

			Cursor c = VMS3DB.getInstance(ServiceContext).FireQuery(Sql);
			if (c == null) {
				return;
			}

			while (c != null) {

				String ID = PubFun.isNULL(c, "ID", "0");

				// Map used to get the query which should be executned
				// After insert is success full
				Map<String, String> postSyncParam = new HashMap<String, String>();
				postSyncParam.put("PostSyncDataQuery", PostSyncQuery);
				postSyncParam.put("IdValue", ID);
				// Row columns come back upper-cased, so the CITYID put below overwrites the row's
				// own CITYID value with "2".
				HashMap<String, String> RowData = (HashMap<String, String>) GetRowArrayList(c);
				RowData.put("PAGE", Page);
				RowData.put("AUTHKEY", getAuthKey().trim());
				RowData.put("mobileno", PubVar.Profile.MobileNo);
				RowData.put("CITYID", "2" );
				RowData.put("userid", String.valueOf(PubVar.Profile.TeacherId));
				RowData.put("VER", PubVar.AppSettings.AppVerNo);

				VolleyWebService.getInstance(ServiceContext).WebService(
						RowData, postSyncParam, Page, this,
						WebServiceUploadCallBackObj);

				if (c.moveToNext() == false)
					break;

			}

			c.close();

		} catch (Exception e) {
			Logger.log("error in SyncDataToServer [MasterService]",
					true);
		}

	}

	/**
	 * Maps each column name, upper-cased, to its string value, both taken through PubFun.isNULL
	 * with an empty default. When two names match after upper-casing, the later column wins; a
	 * null cursor gives an empty map.
	 */
	public Map<String, String> GetRowArrayList(Cursor c) {
		Map<String, String> RowData = new HashMap<String, String>();

		if (c != null) {

			int colcount = c.getColumnCount();

			for (int i = 0; i < colcount; ++i)
				RowData.put(
						PubFun.isNULL(c.getColumnName(i), "").toUpperCase(),
						PubFun.isNULL(c.getString(i), ""));

		}
		return RowData;
	}

	/**
	 * Fills each %%KEY%% in PostSyncQuery with that key's response value, case-insensitively, then
	 * fills %%ID%% with IdValue. The result goes to ExecuteMultipleQuery with "##" as the
	 * separator.
	 */
	private void onPostWebserviceCommand(String Result, String PostSyncQuery,
			String IdValue) {
		try {

			JSONObject RspData = PubFun.GetJsonObject(Result);
			if (RspData != null) {
				String Key = "";
				String Value = "";

				VMS3DB db = VMS3DB.getInstance(ServiceContext);
				String SQL = PostSyncQuery;

				// ??? THIS LOGIC NEEDS TO BE REVIEWED
				Iterator<String> it = RspData.keys();
				while (it.hasNext()) {
					Key = it.next();
					Value = RspData.getString(Key);
					// Quotes are doubled and each # becomes '||char(35)||', so inside a quoted
					// literal "a#b" turns into 'a'||char(35)||'b', which still evaluates to a#b.
					// No # from a value can form the ## separator. A response key named ID fills
					// %%ID%% before IdValue does.
					SQL = SQL.replaceAll("(?i)%%" + Key + "%%",
							Matcher.quoteReplacement(sqlTextValue(Value)
									.replace("#", "'||char(35)||'")));
				}

				db.ExecuteMultipleQuery(SQL.replaceAll("(?i)%%ID%%", IdValue),
						"##");
			}

		} catch (Exception e) {
			Logger.log(
					"[MasterSerivc]:[onPostWebserviceCommand]: "
							+ e.toString(), true);
		}
	}

	// ************************VOLLEY WEB SERVICE CALLL BACK FUNCTION TO RECIVE
	// DATA FROM THE SERVER***********************************************

	private VolleyWebService.VolleyWebServiceCallBack WebServiceCallBackObj = new VolleyWebService.VolleyWebServiceCallBack() {
		@Override
		public void FuncWebServiceCalBack(String taskName, String result,
				int actionIndex, Map<String, String> params) {

			VMS3DB db = VMS3DB.getInstance(ServiceContext);

			if (result.length() > 0) {

				// Rows for tables other than COMPLAINTTYPE are inserted through the InsertQuery
				// template set by ProcessTable; COMPLAINTTYPE replies are not stored here.
				if (!params.get("TableName").equalsIgnoreCase("COMPLAINTTYPE")) {
					ProcessJsonData(db, result, params.get("InsertQuery"));
				}

			}

		}
	};

	/**
	 * Sends the highest stored IDName value as id, e.g. a max of 57 sends 57 and an empty table
	 * sends "0"; an empty IDName sends an empty id. Returns 0 once the request is handed to
	 * VolleyWebService and -1 on an exception; WebServiceCallBackObj inserts the rows later.
	 */
	public int ProcessTable(String tableName, String page, String query,
			String IDName) {

		int x = 0;
		VMS3DB db = VMS3DB.getInstance(ServiceContext);
		try {

			HashMap<String, String> RowData = new HashMap<String, String>();

			if (IDName.length() > 0) {
				String id = PubFun.IsNull(db.GetColValue("Select max(" + IDName + ") from "
						+ tableName));
				if (id.length() == 0) {
					id = "0";
				}

				RowData.put("id", id);

			} else {
				RowData.put("id", "");
			}
			Map<String, String> InserterDataParam = new HashMap<String, String>();
			InserterDataParam.put("TableName", tableName);
			InserterDataParam.put("InsertQuery", query);

			// add params
			RowData.put("page", page);
			RowData.put("authkey", getAuthKey().trim());
			RowData.put("mobileno", PubVar.Profile.MobileNo);
			RowData.put("VER", PubVar.AppSettings.AppVerNo);

			VolleyWebService.getInstance(ServiceContext).WebService(RowData,
					InserterDataParam, page, this, WebServiceCallBackObj);

		} catch (Exception e) {
			Logger.log("[ProcessTable MasterService] " + tableName
					+ e.toString(), true);
			x = -1;
		}
		return x;
	}

	/**
	 * Returns -1 when the reply is not a JSON object or has no data array, and 0 when result is
	 * not exactly "success". Otherwise it counts the data objects whose filled query ran, skipping
	 * any whose query came back empty or unchanged; e.g. 3 objects with 2 successful inserts give
	 * 2.
	 */
	private static int ProcessJsonData(VMS3DB db, String result, String query) {
		int x = -1;
		try {
			JSONObject RspData = PubFun.GetJsonObject(result);
			if (RspData == null) {
				return x;
			}

			String status = PubFun.GetJsonStr(RspData, "result");
			if (status.equals("success")) {
				x = 0;
			} else {
				return 0;
			}

			JSONArray Data = PubFun.GetJsonArray(RspData, "data");
			if (Data == null) {
				return -1;
			}

			x = 0;
			boolean status2 = false;
			for (int i = 0; i <= Data.length() - 1; i++) {
				String Query = PrepareQuery(Data.getJSONObject(i), query);

				if (Query.length() > 0 && !Query.equals(query)) {
					status2 = db.ExecuteQuery(Query);
					if (status2)
						x++;
				}
			}

		} catch (Exception e) {
			Logger.log("[MasterService] *ERROR* IN $ProcessJsonData$ :: error = "
					+ result + e.toString(), true);
		}
		return x;
	}

	/**
	 * Replaces %%KEY%% case-insensitively with each key's value, quotes doubled; quoteReplacement
	 * keeps $ and \ in values literal. An empty object or an exception gives "".
	 */
	private static String PrepareQuery(JSONObject RspData, String query) {
		try {
			Iterator<String> it = RspData.keys();
			String Key = "";
			String Value = "";
			int len = RspData.length();
			if (len <= 0) {
				return "";
			}

			while (it.hasNext()) {
				Key = it.next();
				Value = PubFun.GetJsonStr(RspData, Key);
				query = query.replaceAll("(?i)%%" + Key + "%%",
						Matcher.quoteReplacement(sqlTextValue(Value)));
			}

		} catch (Exception e) {
			query = "";
			Logger.log(
					"[MasterSerivce] *ERROR* IN $PrepareQuery$ :: query = "
							+ " error = " + e.toString(), true);
		}
		return query;
	}

	/**
	 * Doubles single quotes for use inside a quoted SQL literal, e.g. O'Neil becomes O''Neil.
	 */
	private static String sqlTextValue(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Returns the log text, read up to 1000 lines and cut to its last 10,240 characters with a
	 * note of how many were dropped. For example, 15,000 characters gives "Truncating Extra Log
	 * 4760 Bytes" followed by the tail; a missing file gives a fixed message instead.
	 */
	public static String extract() {

		String filename = PubVar.AppSettings.AppLogFileName;
		String dirpath = PubVar.AppSettings.AppPath;
		File FileExist = new File(dirpath, filename);
		String result = "";
		String TString = "";

		if (!FileExist.exists()) {
			return "No Log Data File Found";
		}

		try {
			FileInputStream fIn = new FileInputStream(FileExist);
			result = convertStreamToString(fIn);
			fIn.close();

			int MaxSize = 10 * 1024;

			if (result.length() > MaxSize) {
				int s = result.length() - MaxSize;
				TString = "Truncating Extra Log " + s + " Bytes" + "\n"
						+ result.substring(result.length() - MaxSize);
				result = TString;
			}

		} catch (Exception e) {
			Logger.logError("Extract", e);
		}
		return result;
	}

	/**
	 * Reads until end of stream or 1000 lines and ends each line with '\n', so CR LF endings come
	 * back as LF; the caller closes the stream.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		String line = "";
		StringBuilder total = null;
		try {
			total = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			int count = 0;
			while ((line = rd.readLine()) != null && count < 1000) {
				total.append(line).append('\n');
				count++;
			}
		} catch (Exception e) {
			Logger.logError("Error ConverStreamToString ", e);
		}
		return total.toString();
	}

	/**
	 * Returns the cached PubVar.Profile.AuthKey, first reloading it from SETUP when it is null,
	 * empty or "1111"; the reloaded value stays cached for later calls. Any exception returns
	 * "1111".
	 */
	private String getAuthKey() {
		try {
			if (PubVar.Profile.AuthKey == null
					|| PubVar.Profile.AuthKey.equalsIgnoreCase("1111")
					|| PubVar.Profile.AuthKey.isEmpty()) {
				PubVar.Profile.AuthKey = VMS3DB.getInstance(this).GetColValue(
						"SELECT AUTHKEY FROM SETUP");

				return PubVar.Profile.AuthKey;
			} else {

				return PubVar.Profile.AuthKey;
			}

		} catch (Exception e) {
			Logger.Console("error in getTeacherid" + e.toString());
			return "1111";
		}

	}

	/**
	 * True while the worker loop runs; the worker sets it and clears it on exit, and onTaskRemoved
	 * also clears it.
	 */
	boolean MasterServiceTimerIsRunning = false;

	/**
	 * Deletes the log at AppLogFilePath only when result equals "success" in any case; any other
	 * result keeps the file.
	 */
	private void SendLogData_PostExecute(String result) {
		try {
			// Delete Log File ;
			if (result.equalsIgnoreCase("success")) {
				File s = new File(PubVar.AppSettings.AppLogFilePath);
				s.delete();
				Logger.log("SendLog onPostExecute :SUCCESS", true);
			} else {
				Logger.log("SendLog Result " + "Empty File not deleted ", true);
			}

		} catch (Exception e) {
			Logger.logError("Error SendLogData_postexecute:", e);
		}
	}

}
