package com.priletia.vmssupervisor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/**
 * Starts the app as the launcher does, with Robolectric as the phone and the stand-ins in stubs/
 * as its servers, and prints each screen reached. The user's and the phone's part is given as
 * steps, separated by ";", in -Dsteps:
 * type VIEWID TEXT, click VIEWID, press BUTTONTEXT (of the dialog shown), sms (deliver the SMS
 * the gateway got), camera (take the picture asked for), location LAT LON, wait SECONDS,
 * await SCREEN [SECONDS], link URL (follow a link in the page shown), back.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    StubServers servers;
    Activity screen;
    String toast;
    int complaints, images;

    @Test
    public void start() throws Exception {
        servers = new StubServers().start();
        // the phone: on Wi-Fi, GPS on, with a camera app
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestApp.installCamera();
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
            case "press":
                for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
                    if (dialog().getButton(button).getText().toString().equalsIgnoreCase(step[1])) dialog().getButton(button).performClick();
                break;
            case "camera":
                ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
                Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                File picture = output.getScheme().equals("file") ? new File(output.getPath()) : new File(PubVar.AppSettings.AppTempPath, output.getLastPathSegment());
                ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);
                shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
                break;
            case "location":
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(step[1]));
                fix.setLongitude(Double.parseDouble(step[2]));
                shadowOf(locations()).simulateLocation(fix);
                break;
            case "back":
                screen.onBackPressed();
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
                String url = step.length > 2 ? step[1] + " " + step[2] : step[1];
                if (url.startsWith("?")) url = shadowOf(page).getLastLoadedUrl().replaceFirst("\\?.*", "") + url;
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
                break;
            default:
                System.out.println("  unknown step");
        }
        idle(Duration.ZERO);
        print();
    }

    View view(String idName) {
        int id = screen.getResources().getIdentifier(idName, "id", screen.getPackageName());
        return screen.findViewById(id) != null || dialog() == null ? screen.findViewById(id) : dialog().findViewById(id);
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    // Runs the main looper over the given time, in real time too, and at least a second
    void idle(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        for (long i = 0; i < Math.max(20, time.getSeconds() * 20); i++) {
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
        // the phone starts the service that a screen asks for
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) Robolectric.buildService(MasterServiceV3.class, service).create().startCommand(0, 1);
        System.out.println("== " + screen.getClass().getSimpleName());
        print();
    }

    void print() {
        if (screen.isFinishing()) System.out.println("  (" + screen.getClass().getSimpleName() + " closed)");
        if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
            toast = ShadowToast.getTextOfLatestToast();
            System.out.println("  (toast) " + toast);
        }
        print(screen.getWindow().getDecorView());
        if (dialog() != null) {
            System.out.println("  (dialog)");
            print(dialog().getWindow().getDecorView());
        }
        while (complaints < servers.web.complaints.size())
            System.out.println("  (web service got complaint) " + servers.web.complaints.get(complaints++));
        while (images < servers.images.received.size())
            System.out.println("  (image server stored) " + new File(servers.images.received.get(images++).get("PATH")).getName() + " in " + servers.images.folder());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) printPage(shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof EditText) System.out.println("  [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    // A local page's text and links, as the WebView would show them
    private static void printPage(String url) {
        System.out.println("  [page] " + url);
        File page = url == null || !url.startsWith("file://") ? null : new File(url.substring(7).replaceFirst("\\?.*", ""));
        if (page == null || !page.isFile()) return;
        try {
            String html = new String(java.nio.file.Files.readAllBytes(page.toPath())).replaceAll("(?s)<script.*?</script>", "");
            String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            System.out.println("    " + text);
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=[\"']([^\"']*)").matcher(html);
            while (link.find()) System.out.println("    (link) " + link.group(1));
        } catch (java.io.IOException e) {
            System.out.println("    " + e);
        }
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
