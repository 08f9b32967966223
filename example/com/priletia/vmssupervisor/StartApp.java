package com.priletia.vmssupervisor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/**
 * Starts the app as the launcher does, with Robolectric as the phone and the stand-ins in stubs/
 * as its servers, and prints each screen reached. The user's and the phone's part is given as
 * steps, separated by ";", in -Dsteps:
 * type VIEWID TEXT, click VIEWID, sms (deliver the SMS the gateway got), wait SECONDS,
 * await SCREEN [SECONDS], link URL (follow a link in the screen's page).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    StubServers servers;
    Activity screen;
    String toast;

    @Test
    public void start() throws Exception {
        servers = new StubServers().start();
        try {
            show(Robolectric.setupActivity(SplashActivity.class));
            idle(Duration.ofSeconds(3));
            await("ActivityLogin", 5);
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.trim().length() > 0) run(step.trim().split(" ", 3));
            }
        } finally {
            servers.stop();
        }
    }

    void run(String[] step) throws Exception {
        System.out.println("> " + String.join(" ", step));
        switch (step[0]) {
            case "type":
                ((EditText) view(step[1])).setText(step.length > 2 ? step[2] : "");
                break;
            case "click":
                view(step[1]).performClick();
                break;
            case "sms":
                System.out.println("  (SMS to " + servers.sms.last().get("number") + ") " + servers.sms.last().get("message"));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, servers.sms.last().get("message")));
                break;
            case "wait":
                idle(Duration.ofSeconds(Long.parseLong(step[1])));
                break;
            case "await":
                await(step[1], step.length > 2 ? Integer.parseInt(step[2]) : 20);
                return;
            case "link":
                WebView page = find(screen.getWindow().getDecorView(), WebView.class);
                String url = step[1].startsWith("?") ? shadowOf(page).getLastLoadedUrl().replaceFirst("\\?.*", "") + step[1] : step[1];
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
                break;
            default:
                System.out.println("  unknown step");
        }
        idle(Duration.ZERO);
        print();
    }

    View view(String idName) {
        return screen.findViewById(screen.getResources().getIdentifier(idName, "id", screen.getPackageName()));
    }

    // Runs the main looper over the given time, then for a second of real time
    void idle(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    // Waits for the current screen to start the named one, then shows it
    void await(String name, int seconds) throws Exception {
        for (int tries = seconds * 20; tries > 0; tries--) {
            Intent intent = shadowOf(screen).getNextStartedActivity();
            if (intent != null && intent.getComponent().getShortClassName().endsWith(name)) {
                show(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("  " + name + " did not open");
    }

    void show(Activity next) {
        screen = next;
        System.out.println("== " + screen.getClass().getSimpleName());
        print();
    }

    void print() {
        if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
            toast = ShadowToast.getTextOfLatestToast();
            System.out.println("  (toast) " + toast);
        }
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) System.out.println("  [page] " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof EditText) System.out.println("  [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
