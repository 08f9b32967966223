/*
 * Parses and routes WebView navigations the same way as WebViewBridge, but has no alert scheme and
 * no context, so every intercepted URL goes to CallBack. It enables JavaScript and overview mode
 * and hides the vertical scroll bar.
 */
package com.priletia.vmssupervisor;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewBridge2 {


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

                    CallBackObj.Call(url, _RequestedPage, _RequestedForm, _RequestedScheme);
                    return !_UrlLower.equalsIgnoreCase("vms://");


            }

            });


            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setLoadWithOverviewMode(true);

            myWebView.setVerticalScrollBarEnabled(false);

        } catch (Exception ex) {

            Logger.log("error in WebViewBridge" + ex.toString(), true);
        }
    }
    /**
     * Called on the WebView's UI thread for each navigation, with the raw url and its parsed page,
     * form and scheme.
     */
    public interface CallBack {
        void Call(String url,String RequestedPage,String RequestedForm,String RequestedScheme);
    }
}
