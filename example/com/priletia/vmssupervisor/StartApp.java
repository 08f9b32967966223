package com.priletia.vmssupervisor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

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
 * the gateway got), camera (take the picture asked for), pick [PATH...] (the picker answers with
 * these files, none for cancel), location LAT LON, wait SECONDS, await SCREEN [SECONDS],
 * link URL (follow a link in the page shown, in the dialog's if it holds one), back.
 * A screen that closes goes back to the one below it, with its result if that one asked for it;
 * an intent that names no screen is printed as it is started.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    StubServers servers;
    Activity screen;
    // the screens shown and not closed, the one shown last on top, each with the intent that opened it
    Deque<Activity> screens = new ArrayDeque<>();
    List<ShadowActivity.IntentForResult> openedWith = new ArrayList<>();
    // screens started and not yet shown, and the requests of the phone's apps (camera, pickers) not yet answered
    List<ShadowActivity.IntentForResult> started = new ArrayList<>(), requests = new ArrayList<>();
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
            show(Robolectric.setupActivity(SplashActivity.class), null);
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
                ShadowActivity.IntentForResult request = requests.remove(requests.size() - 1);
                Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                File picture = output.getScheme().equals("file") ? new File(output.getPath()) : new File(PubVar.AppSettings.AppTempPath, output.getLastPathSegment());
                ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);
                shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
                break;
            case "pick":
                String[] paths = step.length > 1 ? String.join(" ", Arrays.copyOfRange(step, 1, step.length)).split(" +") : new String[0];
                Intent picked = new Intent();
                for (String path : paths) {
                    Uri file = Uri.fromFile(new File(path).getAbsoluteFile());
                    if (paths.length == 1) picked.setData(file);
                    else if (picked.getClipData() == null) picked.setClipData(ClipData.newRawUri("", file));
                    else picked.getClipData().addItem(new ClipData.Item(file));
                }
                shadowOf(screen).receiveResult(requests.remove(requests.size() - 1).intent, paths.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, paths.length > 0 ? picked : null);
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
                WebView page = dialog() == null ? null : find(dialog().getWindow().getDecorView(), WebView.class);
                if (page == null) page = find(screen.getWindow().getDecorView(), WebView.class);
                if (page == null) {
                    System.out.println("  no page is shown");
                    break;
                }
                String url = step.length > 2 ? step[1] + " " + step[2] : step[1];
                if (url.startsWith("?")) url = shadowOf(page).getLastLoadedUrl().replaceFirst("\\?.*", "") + url;
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
                break;
            default:
                System.out.println("  unknown step");
        }
        idle(Duration.ZERO);
        collect();
        print();
        if (screen.isFinishing() && started.isEmpty() && screens.peek() == screen) back();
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
            collect();
            for (ShadowActivity.IntentForResult next : started) {
                if (next.intent.getComponent().getShortClassName().endsWith(name)) {
                    started.clear();
                    show(Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup().get(), next);
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("  " + name + " did not open");
    }

    // Takes the activities started since the last look, in their order: screens wait for await,
    // an intent that names none is printed, and kept if it asks for a result
    void collect() {
        LinkedList<ShadowActivity.IntentForResult> latest = new LinkedList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) latest.addFirst(next);
        for (ShadowActivity.IntentForResult next : latest) {
            if (next.intent.getComponent() != null) started.add(next);
            else {
                System.out.println("  (intent) " + describe(next.intent));
                if (next.requestCode >= 0) requests.add(next);
            }
        }
    }

    static String describe(Intent intent) {
        String text = intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()) + (intent.getType() == null ? "" : " " + intent.getType());
        for (String key : intent.getExtras() == null ? new ArrayList<String>() : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            text += ", " + key + "=" + (value instanceof Intent ? "{" + describe((Intent) value) + "}" : value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        return text;
    }

    // The closed screen goes; the one below it that is still open shows again and, if it opened
    // the closed one for a result, gets it
    void back() throws Exception {
        Activity closed = screens.pop(), opener = screens.peek();
        ShadowActivity.IntentForResult request = openedWith.remove(openedWith.size() - 1);
        while (!screens.isEmpty() && screens.peek().isFinishing()) {
            screens.pop();
            openedWith.remove(openedWith.size() - 1);
        }
        if (screens.isEmpty()) {
            System.out.println("  (app closed)");
            return;
        }
        screen = screens.peek();
        System.out.println("== " + screen.getClass().getSimpleName());
        if (screen == opener && request != null && request.requestCode >= 0)
            shadowOf(screen).receiveResult(request.intent, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        idle(Duration.ZERO);
        collect();
        print();
    }

    void show(Activity next, ShadowActivity.IntentForResult request) {
        screens.push(next);
        openedWith.add(request);
        screen = next;
        // the phone starts the service that a screen asks for
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) Robolectric.buildService(MasterServiceV3.class, service).create().startCommand(0, 1);
        System.out.println("== " + screen.getClass().getSimpleName());
        collect();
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
