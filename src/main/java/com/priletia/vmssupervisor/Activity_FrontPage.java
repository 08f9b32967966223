/*
 * Hosts the main screen as a WebView. On creation it checks that the app is initialized, copies
 * profile values into Ykode session variables, and loads a remote login page built from the
 * web-service domain, user name and auth key. Navigation inside the page comes back through the
 * WebViewBridge callback set by SetWebViewCallBack. That callback sends each request, by type and
 * action, to a local tag, a native activity, sync commands on the shared command stack, or a
 * JavaScript callback. File attachment records the current page so onActivityResult can show it
 * again with the returned extras added.
 */
package com.priletia.vmssupervisor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Stack;

public class Activity_FrontPage extends Activity implements View.OnClickListener {

    /**
     * Shows both the remote login page and the local tags drawn by YkodeObj.ShowTag.
     */
    WebView MyTag;
    /**
     * Built at field initialization with this activity, before onCreate runs; setMySession writes
     * the session values that pages read.
     */
    Ykode YkodeObj = new Ykode(this);
    /**
     * Each entry is {pageName, paramString}. The bridge callback pushes an entry when it shows a
     * page, and ClearStackTillPageFound trims entries.
     */
    Stack<String[]> BackNavigationStack = new Stack<String[]>();
    /**
     * Index 0 is the page name and index 1 the parameter string. After a peek it is the same array
     * as the stack top, not a copy.
     */
    String[] TempTagDetails = new String[2];
    Receiver MyReceiver = new Receiver();
    /**
     * Stays empty until PushParametersToCurrentPageParameters records a page, and
     * CheckPreviousPage does nothing while it is empty.
     */
    String PageNameBeforeIntent = "";
    boolean ResumeAfterOnActivityResult = false;
    long LastResumeTime = 0;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is not initialized, the layout is never inflated, so MyTag stays null and
        // the activity finishes.
        if (!PubVar.AppSettings.CheckAppInitialized(getApplicationContext())) {
            Toast.makeText(this, "Error: Initialising Main-Activity. Please restart App. ", Toast.LENGTH_LONG).show();
            finish();
        } else {
            setContentView(R.layout.frontpage);
            MyTag = findViewById(R.id.mytag);
            SetGlobalVariables();
            InitializeActivity();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // The catch also absorbs the IllegalArgumentException that unregisterReceiver throws
            // when the receiver is not registered.
            unregisterReceiver(MyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle SaveData) {
        // Before any page has been peeked, both slots are still null, so null values are stored.
        SaveData.putString("LASTPAGE", TempTagDetails[0]);
        SaveData.putString("LASTPARAMS", TempTagDetails[1]);
        super.onSaveInstanceState(SaveData);
    }

    private void SetGlobalVariables() {
        YkodeObj.setMySession("S_TEACHERID", String.valueOf(PubVar.Profile.TeacherId));
        YkodeObj.setMySession("S_TEACHERNAME", PubVar.Profile.TeacherName);
        YkodeObj.setMySession("S_AUTHKEY", PubVar.Profile.AuthKey);
        YkodeObj.setMySession("S_IMEI", PubVar.Profile.IMEI);
        YkodeObj.setMySession("S_GCMID", PubVar.Profile.GcmID);
        YkodeObj.setMySession("S_HTMLPATH", "file://" + PubVar.AppSettings.AppHtmlPath);
    }

    @Override
    public void onBackPressed() {
        try {
            // Steps back in WebView history only while the WebView has focus and has history;
            // otherwise it takes the default back action and finishes.
            if ((MyTag.isFocused() && MyTag.canGoBack())) {
                MyTag.goBack();
            } else {
                super.onBackPressed();
                finish();
            }
        } catch (Exception e) {
            Logger.log("error in on backpressed" + e.toString(), true);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void CheckPreviousPage(Intent data) {
        try {
            // Acts only after an attach request has recorded a page and the stack still holds an
            // entry to show again.
            if ((PageNameBeforeIntent.length() > 0) && (!BackNavigationStack.empty())) {
                //Get Last Page Details
                TempTagDetails = BackNavigationStack.peek();
                //Save All the Data as String

                String TmpString = "";
                // The only caller, onActivityResult, has already ensured that data is non-null.
                if (data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    // Joins the extras as key=value pairs with "&", in keySet order; extras
                    // FILEID=5 and NAME=a.jpg give "FILEID=5&NAME=a.jpg".
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        if (TmpString.length() > 0) TmpString += "&";
                        TmpString += key + "=" + value;
                    }
                }

                // Adds a separator only when stored params exist; "TRANID=7" plus "FILEID=5"
                // becomes "TRANID=7&FILEID=5".
                if (TempTagDetails[1].length() > 0) TmpString = ("&" + TmpString);
                //Now Show the Tag with Increased Parameters.
                SetWebViewCallBack();
                YkodeObj.ShowTag(TempTagDetails[0], TempTagDetails[1] + TmpString, MyTag, this);
            }
        } catch (Exception e) {
            Logger.log("Error in CheckPrevious Page " + e.toString(), true);
        }
    }

    private void StartReceiver() {
        // Listens for three actions on MyReceiver; onDestroy unregisters it.
        IntentFilter IntentFilterObj = new IntentFilter();
        IntentFilterObj.addAction("android.intent.action.TAGUPDATED");
        IntentFilterObj.addAction(PubVar.INTENTNAMES.INTENT_RECEIVER_UPLOADEDTOSERVER);
        IntentFilterObj.addAction("android.intent.showTag");
        registerReceiver(MyReceiver, IntentFilterObj);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void InitializeActivity() {

        try {
            // The page is loaded only when Wi-Fi or mobile data is connected; otherwise the
            // WebView stays blank.
            if (checkNetworkStatus()) {

                String URL = PubVar.AppSettings.Domain_Ws_url.replace("webservice", "login") + "?username=" + PubVar.Profile.UserName+"&key="+PubVar.Profile.AuthKey+"&logintype=S";

                // Log only the address part, the query carries the auth key
                Logger.log("URL"+URL.substring(0, URL.indexOf("?")), true);
                if (URL != null) {

                    MyTag.loadUrl(URL);
                    WebSettings webSettings = MyTag.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setBuiltInZoomControls(false);
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setAppCacheEnabled(true);
                    // only a debuggable build lets a debugger into the page
                    MyTag.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                    webSettings.setDomStorageEnabled(true);
                    MyTag.setWebChromeClient(new WebChromeClient());
                    // A URL containing "tel:" opens the dialer and is not loaded. A URL containing
                    // "Attach" anywhere also starts file attachment, and that URL is still loaded
                    // afterwards.
                    MyTag.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Hashtable<String, String> Parameters = YkodeObj.splitParameters(url);

                            if (url.contains("tel:")) {
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                startActivity(intent);
                                return true;
                            }

                            if (url.contains("Attach")) {
                                AttachFilesToCategory(Parameters);
                            }

                            MyTag.loadUrl(url);
                            return false;
                        }
                    });

                }

            }
        } catch (Exception ex) {
            Logger.log("error in Activity_TestCreatetag" + ex.toString(), true);
        }
    }

    /**
     * Returns true when either Wi-Fi or mobile data reports connected, checking Wi-Fi first.
     */
    public boolean checkNetworkStatus() {

        ConnectivityManager cManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileData = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifi.isConnected()) {
            return true;
        } else if (mobileData.isConnected()) {
            return true;
        } else
            return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        try {
            // Marks the master time check, opens the sync screen with the "checkfiles" extra, and
            // finishes this activity.
            if (id == R.id.btnCreateTag) {
                PubVar.Profile.checkMastertime = true;
                Intent intent = new Intent(this,
                        Activity_SyncMasterData.class);
                intent.putExtra("checkfiles", "checkfiles");
                startActivity(intent);
                finish();
            }

            if (id == R.id.btnSyncTag) {
                Toast.makeText(this, "Downloading Tags", Toast.LENGTH_LONG).show();
                // These are pushed in this order onto a java.util.Stack, so APPRESOURCES ends on
                // top.
                PubVar.AppSettings.MasterServiceCommandStack.push("TAGNAMES");
                PubVar.AppSettings.MasterServiceCommandStack.push("APPMASTERSYNC");
                PubVar.AppSettings.MasterServiceCommandStack.push("APPRESOURCES");
                Toast.makeText(this, " Syncingn Tag and resources", Toast.LENGTH_LONG).show();
            }

            if (id == R.id.btnSyncMaster) {
                SetWebViewCallBack();
                // Shows the tag directly without pushing it onto BackNavigationStack.
                YkodeObj.ShowTag("APK_FMPERF_ViewTableList","",MyTag,this);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {
                // Request code 1 is the code AttachFilesToCategory uses, so only attachment
                // results refresh the previous page.
                if (requestCode == 1 && data != null) {
                    ResumeAfterOnActivityResult = true;
                    CheckPreviousPage(data);
                }
            }
    }

    private void SetWebViewCallBack() {
        try {
            // The GPS position is written here and again in each callback, so every request sees
            // the latest coordinates.
            YkodeObj.setMySession("S_LAT", String.valueOf(PubVar.GPS.CurrentLat));
            YkodeObj.setMySession("S_LON", String.valueOf(PubVar.GPS.CurrentLon));
            WebViewBridge webViewClientBridge = new WebViewBridge(this);
            webViewClientBridge.BridgeWebView(MyTag, new WebViewBridge.CallBack() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void Call(String url, String action, String params,String type)
                {
                    YkodeObj.setMySession("S_LAT", String.valueOf(PubVar.GPS.CurrentLat));
                    YkodeObj.setMySession("S_LON", String.valueOf(PubVar.GPS.CurrentLon));
                    Hashtable<String, String> Parameters = YkodeObj.splitParameters(params);
                    // Type "vms" handles native actions, "http" reloads or logs in, "Web" and
                    // "link" open ShowMyWebContent. Any other type with a non-empty action shows a
                    // local tag, and an empty action with a tel: URL dials.
                    if(type.equalsIgnoreCase("vms"))
                    {

                        if(action.equalsIgnoreCase("ATTACH"))
                        {
                            // The parameters must be merged into the current stack entry before
                            // the attach screen opens, so CheckPreviousPage can show that page
                            // again with them.
                            PushParametersToCurrentPageParameters(Parameters);
                            AttachFilesToCategory(Parameters);
                        }//preview
                        else if(action.equalsIgnoreCase("preview"))
                        {
                            // Removes every backslash, so a JSON-escaped path such as
                            // "\/sdcard\/a.jpg" becomes "/sdcard/a.jpg".
                            String fileurl=YkodeObj.GetHashData(Parameters,"file").replaceAll("\\\\", "");
                            PushParametersToCurrentPageParameters(Parameters);
                            displayFileInGallery(fileurl);

                        }//downloadallsettings
                        else if(action.equalsIgnoreCase("downloadallsettings")) {
                            PubVar.Profile.checkMastertime = true;
                            Intent intent = new Intent(Activity_FrontPage.this,
                                    Activity_SyncMasterData.class);
                            startActivity(intent);
                            finish();

                        } //sendemail
                        else if(action.equalsIgnoreCase("SENDEMAIL"))
                        {
                            sendEmail();
                        }
                        else if(action.equalsIgnoreCase("RESYNCTOSERVER"))
                        {
                        } //Syncresources
                        else if(action.equalsIgnoreCase("Syncresources")) {
                            Toast.makeText(Activity_FrontPage.this, "Downloading Tags", Toast.LENGTH_LONG).show();
                            VMS3DB dbobj=VMS3DB.getInstance(Activity_FrontPage.this);
                            // Clears the last download start and end times, so the sync screen
                            // treats the master data as never downloaded.
                            dbobj.ExecuteQuery("Update APPMASTERSYNC set  LASTPROCESSSTARTTIMEDOWNLOAD = '', LASTPROCESSENDTIMEDOWNLOAD = ''");
                            PubVar.AppSettings.MasterServiceCommandStack.push("TAGNAMES");
                            PubVar.AppSettings.MasterServiceCommandStack.push("APPMASTERSYNC");
                            PubVar.AppSettings.MasterServiceCommandStack.push("APPRESOURCES");
                            Toast.makeText(Activity_FrontPage.this, " Syncingn Tag and resources", Toast.LENGTH_LONG).show();
                            PubVar.Profile.checkMastertime = true;
                            Intent intent = new Intent(Activity_FrontPage.this,
                                    Activity_SyncMasterData.class);
                            intent.putExtra("checkfiles","checkfiles");
                            startActivity(intent);
                            finish();

                        } //new_complaints
                        else if(action.equalsIgnoreCase("new_complaints")) {
                            String ComplaintId=YkodeObj.GetHashData(Parameters,"complaintid");
                            String ComplaintName=YkodeObj.GetHashData(Parameters,"complaintname");
                            String ComplaintZoneId=YkodeObj.GetHashData(Parameters,"zoneid");
                            startActivity(new Intent(Activity_FrontPage.this, ActivityNewComplaint.class)
                                    .putExtra("complaintname",ComplaintName)
                                    .putExtra("complaintid",ComplaintId)
                                    .putExtra("zoneid",ComplaintZoneId));

                        }
                        else
                        {
                            //Get Tag/Page/Html Content based on Request.
                            String HtmlReponse = YkodeObj.GetTag(action, params, Activity_FrontPage.this);
                            // Queues an upload run when the page asks for one with the _UPLOADFILE
                            // key.
                            if(Parameters.containsKey("_UPLOADFILE")) {
                                PubVar.AppSettings.MasterServiceCommandStack.push("UPLOADFILES");
                            }
                            if(Parameters.containsKey("_UPLOADSTACK")){

                                // The _UPLOADSTACK value is wrapped in a CountSetting and added to
                                // the shared upload list.
                                PubVar.AppSettings.UploadSyncDataList.add(new PubVar.CountSetting(Parameters.get("_UPLOADSTACK")));
                            }
                            // Both arguments are escaped by toJsString, so quotes or line breaks
                            // in the HTML cannot end the single-quoted literals.
                            MyTag.loadUrl("javascript:callbackfromandroid('" + toJsString(action) + "','" + toJsString(HtmlReponse) + "');");
                        }
                    }//http
                    else if(type.equalsIgnoreCase("http")) {
                        if(action.equalsIgnoreCase("login")) {
                            // A login request reruns InitializeActivity, which rebuilds the login
                            // URL and reloads it.
                            InitializeActivity();
                        }
                        else{
                            MyTag.loadUrl(url);
                        }
                    }else if(type.equalsIgnoreCase("Web")) {
                        String target = url.replaceAll("(?i)web://", "");
                        String siteurl = PubVar.AppSettings.Domain_Ws_url.replace("webservice", "login") + "?username=" + PubVar.Profile.UserName+"&key="+PubVar.Profile.AuthKey+"&target="+target;
                        startActivity(new Intent(Activity_FrontPage.this, ShowMyWebContent.class).putExtra("url",siteurl));
                    }
                    else if(type.equalsIgnoreCase("link")) {
                        String  target = "https://"+url.substring(7);
                        startActivity(new Intent(Activity_FrontPage.this, ShowMyWebContent.class).putExtra("url",target));
                    }
                    else if (action.length() > 0)
                    {
                        // Removes the existing entry and everything above it before pushing again;
                        // stack [A,B,C] with action B becomes [A], then [A,B].
                        if(CheckIfPageFoundInStack(action)){
                            ClearStackTillPageFound(action);
                        }
                        // The dashboard with a BRANCHID is pushed and shown only when that branch
                        // row loads.
                        if(action.equalsIgnoreCase("apk_teacher_dashboard") && Parameters.containsKey("BRANCHID")){
                            if(SelectBranch(Parameters.get("BRANCHID"))){
                                BackNavigationStack.push(new String[]{action, params});
                                YkodeObj.ShowTag(action, params, MyTag, Activity_FrontPage.this);
                            }else{
                                Toast.makeText(Activity_FrontPage.this, "Error Selecting Branch.", Toast.LENGTH_LONG).show();
                            }
                        }else{
                            BackNavigationStack.push(new String[]{action, params});
                            //Show the Tag to User with all the Parameters.
                            YkodeObj.ShowTag(action, params, MyTag, Activity_FrontPage.this);
                        }
                    }
                    else if(url.contains("tel:")) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Escapes text for a single-quoted JavaScript literal inside a javascript: URL.
     */
    private static String toJsString(String value) {
        // String.valueOf turns null into the text "null".
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Opens an email chooser prefilled with a fixed recipient and subject, and a body of teacher
     * name, branch name and user name.
     */
    private void sendEmail ()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@helpdesk.example" });
            intent.putExtra(Intent.EXTRA_SUBJECT, "Test");
            intent.putExtra(Intent.EXTRA_TEXT, PubVar.Profile.TeacherName+","+PubVar.Profile.BRANCHNAME+","+PubVar.Profile.UserName);
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent, "Choose an email provider :"));
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Returns true only when the BRANCH row is found. It then copies the row into PubVar.Profile
     * and the session; a missing row or any exception returns false.
     */
    private boolean SelectBranch(String BranchId) {
        boolean BranchSelected = false;
        try {
            // Escape quotes so the id cannot break out of the SQL literal
            String SafeBranchId = BranchId.replace("'", "''");
            Hashtable<String, String> BranchDetails = VMS3DB.getInstance(this).GetRowData("SELECT BRANCHID, BRANCHNAME, BRANCHHEAD, BRANCHICONWEBPATH, BRANCHICONLOCALPATH, BRANCHBANNERLOCALPATH, BRANCHBGCOLOR, BRANCHTITLECOLOR FROM BRANCH WHERE BRANCHID ='" + SafeBranchId + "'");
            if (BranchDetails != null) {
                //Set the following branch detail in PubVar
                PubVar.Profile.BranchID = BranchDetails.get("BRANCHID");
                PubVar.Profile.BRANCHNAME = BranchDetails.get("BRANCHNAME");
                PubVar.Profile.BRANCHICONWEBPATH = BranchDetails.get("BRANCHICONWEBPATH");
                PubVar.Profile.BRANCHICONLOCALPATH = BranchDetails.get("BRANCHICONLOCALPATH");
                PubVar.Profile.BRANCHBGCOLOR = BranchDetails.get("BRANCHBGCOLOR");
                PubVar.Profile.BRANCHTITLECOLOR = BranchDetails.get("BRANCHTITLECOLOR");
                PubVar.Profile.BRANCHBANNERPATH = BranchDetails.get("BRANCHBANNERLOCALPATH");

                //Set the following branch details in WebView Global Var (Html)
                YkodeObj.setMySession("S_BRANCHID", BranchDetails.get("BRANCHID"));
                YkodeObj.setMySession("S_BRANCHNAME", BranchDetails.get("BRANCHNAME"));
                YkodeObj.setMySession("S_BRANCHICONWEBPATH", BranchDetails.get("BRANCHICONWEBPATH"));
                YkodeObj.setMySession("S_BRANCHICONLOCALPATH", BranchDetails.get("BRANCHICONLOCALPATH"));
                YkodeObj.setMySession("S_BRANCHBGCOLOR", BranchDetails.get("BRANCHBGCOLOR"));
                YkodeObj.setMySession("S_BRANCHTITLECOLOR", BranchDetails.get("BRANCHTITLECOLOR"));
                YkodeObj.setMySession("S_BRANCHBANNERPATH", BranchDetails.get("BRANCHBANNERLOCALPATH"));
                YkodeObj.setMySession("S_BRANCHID", BranchDetails.get("BRANCHID"));
                BranchSelected = true;
            }
        } catch (Exception ex) {
        }
        return BranchSelected;
    }

    /**
     * Compares each entry's page name without regard to case.
     */
    private boolean CheckIfPageFoundInStack(String Pagename) {
        if (BackNavigationStack.isEmpty()) return false;
        for (String[] obj : BackNavigationStack) {
            if (obj[0].equalsIgnoreCase(Pagename)) {
                //Its found in Stack.
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a non-empty stack, since peek on an empty stack throws. It pops from the top until the
     * name matches and then pops the match. If the stack empties first, it returns.
     */
    private void ClearStackTillPageFound(String Pagename) {
        while (!(BackNavigationStack.peek())[0].equalsIgnoreCase(Pagename)) {
            BackNavigationStack.pop();
            if (BackNavigationStack.empty()) return;
        }
        //Page Entry is found, delete it and return.
        BackNavigationStack.pop();
    }

    /**
     * Works like ClearStackTillPageFound with the dashboard name fixed; on a stack with no
     * dashboard entry it pops every entry.
     */
    private void ClearStackTillDashBoard() {
        while (!(BackNavigationStack.peek())[0].equalsIgnoreCase("apk_teacher_dashboard")) {
            BackNavigationStack.pop();
            if (BackNavigationStack.empty()) return;
        }
        //This maybe Dashboard Entry and we dont need to push it again, thats why we delete it.
        BackNavigationStack.pop();
    }

    /**
     * Merges new parameters over the top entry's parameters, and new values win on duplicate keys.
     * Because TempTagDetails is the peeked array, the assignment to index 1 rewrites the stack top
     * in place.
     */
    private void PushParametersToCurrentPageParameters(Hashtable<String, String> Parameters) {
        try {
            if (!BackNavigationStack.empty()) {
                TempTagDetails = BackNavigationStack.peek();
                PageNameBeforeIntent = TempTagDetails[0];
                Hashtable<String, String> Parms = new Hashtable<String, String>();
                String tmpstr = "";
                if (TempTagDetails[1].length() > 0) {
                    Parms = YkodeObj.splitParameters(TempTagDetails[1]);
                }
                //Take All values from Parameter.
                for (String key : Parameters.keySet()) {
                    Parms.put(key, Parameters.get(key));
                }
                //Combine All the values and Put it in TempTagDetail.
                for (String key : Parms.keySet()) {
                    // Given "TRANID=7" and new FILECATEGORY=3, the result joins both pairs with
                    // "&", in Hashtable order.
                    if (tmpstr.length() > 1) tmpstr += "&";
                    tmpstr += key + "=" + Parms.get(key);
                }
                TempTagDetails[1] = tmpstr;
            }
        } catch (Exception ex) {
        }
    }

    private void AttachFilesToCategory(Hashtable<String,String> parameters) {
        try {
            String TranId = YkodeObj.GetHashData(parameters,"TRANID");
            String FileCatId = YkodeObj.GetHashData(parameters,"FILECATEGORY");
            String FileType = YkodeObj.GetHashData(parameters,"INTENTTYPE");

            // Only these three types open AttachFiles, with request code 1; any other type does
            // nothing.
            if (FileType.equalsIgnoreCase("CAMERAPICTURE") || FileType.equalsIgnoreCase("DOCUMENT") || FileType.equalsIgnoreCase("GALLERY")) {
                //Open Attach File Page
                Intent AttachFile = new Intent(this, AttachFiles.class);
                AttachFile.putExtra("FILETYPE", FileType);
                AttachFile.putExtra("TRANID", TranId);
                AttachFile.putExtra("FILECATEGORY", FileCatId);
                startActivityForResult(AttachFile, 1);
            }
            else if (FileType.equalsIgnoreCase("VIDEO")) {
            }

        } catch (Exception ex) {

        }
    }

    private void displayFileInGallery(String url)
    {
        try
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (!url.toUpperCase().contains("FILE://"))
            {
                url = "file://" + url;
            }
            String extension = fileExt(url);
            // The MIME type is null when the extension is unknown or missing.
            String type = mime.getMimeTypeFromExtension(extension);

            intent.setDataAndType(Uri.parse(url), type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
            }

        } catch (Exception ex)
        {

        }
    }

    /**
     * Drops the query, takes the text after the last dot, cuts it at "%" or "/", and lowercases
     * it. "x/Report.PDF?v=2" gives "pdf", and "dir.v1/file" gives "v1". With no dot it returns
     * null.
     */
    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    /**
     * Receives broadcasts passed
     * between services and activities.
     */
    public class Receiver extends BroadcastReceiver {

        /**
         * SYNCDOWNLOADED shows the updated table name, taken from the extras, in a toast;
         * UPLOADEDTOSERVER is received but does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase(PubVar.INTENTNAMES.INTENT_RECEIVER_SYNCDOWNLOADED)) {
                    Toast.makeText(Activity_FrontPage.this, "Table Updated " + intent.getExtras().get(PubVar.INTENTNAMES.INTENT_TABLEUPDATED), Toast.LENGTH_LONG).show();
                }
                else if (intent.getAction().equalsIgnoreCase(PubVar.INTENTNAMES.INTENT_RECEIVER_UPLOADEDTOSERVER)) {
                }

            }
            catch (Exception ex)
            {
            }
        }
    }
}
