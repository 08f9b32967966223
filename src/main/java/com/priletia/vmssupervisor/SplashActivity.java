/*
 * Splash screen that plays a zoom animation on the logo and then, if Wi-Fi or mobile data is
 * connected, moves to ActivityLogin after three seconds. onCreate starts the animation. onResume
 * checks the network each time the screen comes back, and either posts the delayed move to the
 * login or swaps the logo for a bundled offline page and a toast. onPause cancels the pending
 * move, so it fires only while the splash is in front.
 */
package com.priletia.vmssupervisor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class SplashActivity extends Activity implements  Animation.AnimationListener{
/**
 * Made visible only when no network is found, in place of the logo.
 */
WebView myTag;
    RelativeLayout relativeLayout;
    ImageView imgLogo;
    Animation anim;
    /**
     * Created while the activity is built, so the posted move to the login runs on that same
     * thread.
     */
    Handler SplashHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        try {
            myTag = findViewById(R.id.mywebview);
            relativeLayout = findViewById(R.id.relid);
            imgLogo = findViewById(R.id.img_logo);
            anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.zoomin);
            anim.setAnimationListener(this);
            imgLogo.startAnimation(anim);

        } catch (Exception e) {
            Logger.log("Error in oncreate" + e.toString(), true);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so coming back after connecting starts the three-second
        // wait again.
        if (checkNetworkStatus()) {
            SplashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The splash finishes before the login starts, so Back from the login does not
                    // return here. If ActivityLogin is already in the task, the flags clear what
                    // is above it and reuse it.
                    finish();
                    Intent i = new Intent(SplashActivity.this, ActivityLogin.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_left);
                }
            }, 3000);
        } else {
            imgLogo.setVisibility(View.GONE);
            myTag.setVisibility(View.VISIBLE);
            myTag.loadUrl("file:///android_res/raw/no_internet.html");
            Toast.makeText(SplashActivity.this, "No Internet Connection please try again.", Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // onResume posts the step to the login again
        SplashHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only Wi-Fi and mobile networks count. A connection of any other type is reported as offline.
     */
    public boolean checkNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for network connections
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        } else if (mobileInfo != null && mobileInfo.isConnected()) {
            return true;
        } else
            return false;

    }
    /**
     * These listener callbacks are empty, so the end of the animation triggers nothing. The move
     * to the login is timed from onResume instead.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
