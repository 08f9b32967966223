/*
 * Routes each navigation in a WebView to native code. The URL is parsed into a lowercased scheme,
 * the lowercased value of its page parameter and the original-case query string, and these are
 * passed with the URL to the caller's CallBack. URLs with the alert scheme instead open a modal
 * dialog built from the URL text. BridgeWebView must run before content loads so that the client
 * and the settings, including enabled JavaScript, apply to it.
 */
package com.priletia.vmssupervisor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewBridge {
    final Context MyAppContext;
    public WebViewBridge(Context PassedAppContext){
        MyAppContext=PassedAppContext;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void BridgeWebView(WebView myWebView, final CallBack CallBackObj) {
        try {
            myWebView.setWebChromeClient(new WebChromeClient());
            myWebView.setWebViewClient(new WebViewClient() {

                @Override
                // Android calls this method before loading the requested URL
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    String _UrlLower = url.toLowerCase();
                    String _RequestedPage = "";
                    String _RequestedForm = "";
                    String _RequestedScheme = "";
                    // A colon at index 0, or no colon at all, leaves the scheme empty.
                    int _SchemeIndex = _UrlLower.indexOf(":");
                    if (_SchemeIndex > 0)
                        _RequestedScheme = _UrlLower.substring(0, _SchemeIndex);


                    int _PageStartIndex;
                    int _PageEndIndex;

                    // START -- Get Parameters- RequestedPage,RequestedForm
                    if (_UrlLower.indexOf("page=") > -1) {
                        _PageStartIndex = _UrlLower.indexOf("page=") + 5;
                        _PageEndIndex = _UrlLower.indexOf("&", _PageStartIndex) > 0 ? _UrlLower.indexOf("&", _PageStartIndex) : url.length();
                        _RequestedPage = _UrlLower.substring(_PageStartIndex, _PageEndIndex);

                        _RequestedForm = url.substring(url.indexOf("?") + 1);
                    }
                    // END --Get Parameters- RequestedPage,RequestedForm


                    //*************** START -- INTERCEPT URL REQUESTS ***************************//
                    //-------------- START-- Custom Request -- User hit fron content area ---  ---------//
                    if (_RequestedScheme.equalsIgnoreCase("alert")) {
                        // Drops the six characters of "alert:" and shows the rest; returning true
                        // keeps the WebView from loading the alert URL.
                        return ShowAlert(url.substring(6));

                    } else {
                        //Java Call back to Android

                        CallBackObj.Call(url, _RequestedPage, _RequestedForm, _RequestedScheme);

                        return !_UrlLower.equalsIgnoreCase("vms://");
                    }

                }
                // Text before the first "#" becomes the title and the text after it the message;
                // with no "#" the whole text is the message under the title "VMS-App". Parts after
                // a second "#" are dropped, so "A#B#C" shows title "A" and message "B".
                public boolean ShowAlert(String message){
                    //---------- START -- Custom Request -- Alert --------//

                    String Messagearr[]=message.split("#");
                    String title="";
                    if(Messagearr.length>1) {
                        message = Messagearr[1];
                        title = Messagearr[0];
                    }else {
                        message = Messagearr[0];
                        title = "VMS-App";
                    }

                      // The dialog is not cancelable, so only the OK button, whose handler does
                      // nothing else, dismisses it.
                      new AlertDialog.Builder(MyAppContext)
                              .setTitle(title)
                              .setMessage(message)
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                  }
                              })
                              .setCancelable(false)
                              .create().show();


                    return true;

                }


            });

            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(true);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setBuiltInZoomControls(false);
            myWebView.setVerticalScrollBarEnabled(false);
            myWebView.setHorizontalScrollBarEnabled(false);

        } catch (Exception ex) {

            Logger.log("error in WebViewBridge" + ex.toString(), true);
        }
    }
    /**
     * Receives the original url plus its three parsed parts on the WebView's UI thread, for every
     * navigation except alert URLs.
     */
    public interface CallBack {
        void Call(String url,String RequestedPage,String RequestedForm,String RequestedScheme);
    }
}
