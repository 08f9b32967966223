/*
 * Checks both start paths of SplashActivity under Robolectric. With the default shadowed network
 * it starts ActivityLogin once the main looper has run for three seconds. With Wi-Fi and mobile
 * both marked disconnected, it loads the bundled no-internet page in its WebView and shows a
 * toast.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

// Job 1: the launcher's splash screen
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withNetworkLoginFollowsAfterThreeSeconds() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The login start is delayed, and advancing the main looper's clock by three seconds runs
        // the pending callback without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutNetworkShowsNoInternetPage() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are set to disconnected before the activity is created, so its
        // network check at startup finds no connection.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        WebView page = splash.findViewById(R.id.mywebview);
        // The page is loaded from the raw resource folder through the android_res scheme.
        assertEquals("file:///android_res/raw/no_internet.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("No Internet Connection please try again.", ShadowToast.getTextOfLatestToast());
    }
}
