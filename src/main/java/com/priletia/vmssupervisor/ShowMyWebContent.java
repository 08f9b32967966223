/*
 * Shows a web page whose address comes in the launching intent's "url" extra, and turns some of
 * its links into attach actions. onCreate loads the page and then installs a WebViewClient that
 * routes every link: a URL containing "ATTACH" is split into parameters and passed to
 * AttachFilesToCategory, which starts AttachFiles for a result, and any other URL is loaded in the
 * same WebView. onBackPressed steps back through the page history before it leaves the activity.
 */
package com.priletia.vmssupervisor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Hashtable;

public class ShowMyWebContent extends Activity {
    WebView MywebView=null;
    Intent intent=null;
    /**
     * Used here to split a link's query into parameters and to read them by key.
     */
    Ykode YkodeObj=new Ykode(this);

    @RequiresApi(api = 19)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_showmywebcontent);
            MywebView = findViewById(R.id.webContent);
            intent = getIntent();
            String myweb = PubFun.GetIntentData("url", getIntent());
            // When GetIntentData returns null, nothing is loaded and no link handler is set, so
            // the view stays empty.
            if (myweb != null)
            {
                MywebView.loadUrl(myweb);
                MywebView.getSettings().setJavaScriptEnabled(true);
                MywebView.getSettings().setBuiltInZoomControls(false);
                // only a debuggable build lets a debugger into the page
                WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

                MywebView.goBack();
                MywebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Parameters are split for every link, although only attach links use
                        // them.
                        Hashtable<String, String> parameters = YkodeObj.splitParameters(url);

                        // an attach link opens one attach screen and stays on this page
                        if (url.contains("ATTACH")) {
                            AttachFilesToCategory(parameters);
                            return true;
                        }
                        // loaded here, so the WebView does not load it again
                        view.loadUrl(url);
                        return true;

                    }});

            }
        }catch (Exception e)
        {
            Logger.logError("Oncreate",e);
        }
    }
    private void AttachFilesToCategory(Hashtable<String, String> parameters) {
        try {
            String TRANID = YkodeObj.GetHashData(parameters, "TRANID");
            String fileCategory = YkodeObj.GetHashData(parameters, "FILECATEGORY");
            String filetype = YkodeObj.GetHashData(parameters, "INTENTTYPE");

            //Intent pass
            if ((filetype.equalsIgnoreCase("CAMERAPICTURE")) || (filetype.equalsIgnoreCase("DOCUMENT")) || (filetype.equalsIgnoreCase("GALLERY"))) {
                Intent intentAttach = new Intent(this, AttachFiles.class);
                intentAttach.putExtra("FILETYPE", filetype);
                intentAttach.putExtra("TRANID", TRANID);
                intentAttach.putExtra("FILECATEGORY", fileCategory);
                startActivityForResult(intentAttach, 1);
            }
        }
        catch (Exception e)
        {

        }
    }
    @Override
    public void onBackPressed()
    {
        try {
            // Back steps through pages only while the WebView has focus. Otherwise the activity
            // closes.
            if ( MywebView.isFocused() && MywebView.canGoBack()) {
                MywebView.goBack();
            } else {
                super.onBackPressed();
                finish();
            }
        } catch (Exception e) {
            Logger.logError("onBackPressed",e);
        }
    }

}
