/*
 * Tests the complaint screen, which is opened with a complaint name, id and zone. It covers adding
 * photos through the image dialog, deleting them, and saving or cancelling the complaint. Each
 * test starts logged in as 9000000001. Photos come from the camera that TestApp.installCamera
 * provides: the test writes a JPEG at the EXTRA_OUTPUT URI and answers RESULT_OK, and then checks
 * the IMAGES and COMPLAINTS tables with SQL. Switching the GPS provider on or off drives both the
 * GPS prompt and the stored coordinates.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Job 9: a new complaint with photos
@RunWith(RobolectricTestRunner.class)
public class ActivityNewComplaintTest {
    @Rule
    public final TestApp.Servers servers = new TestApp.Servers();

    @Before
    public void start() throws Exception {
        // Every test starts logged in with the profile loaded.
        ActivityLoginTest.register("9000000001");
        TestApp.waitFor("the profile", 20, () -> PubVar.Profile.ProfileFound);
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    // The complaint screen as the dashboard's new_complaints link opens it, with GPS on
    static ActivityNewComplaint complaint() {
        // GPS is switched on before the screen is created, so the GPS prompt is not shown. The
        // last test shows the prompt with GPS off.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(ActivityNewComplaint.class, new Intent().putExtra("complaintname", "Road")
                .putExtra("complaintid", "11").putExtra("zoneid", "3")).setup().get();
    }

    static dialog_addImages addImage(ActivityNewComplaint screen) {
        screen.findViewById(R.id.btnAddImage).performClick();
        // Idling lets the dialog fragment's show transaction commit before it is looked up by the
        // tag "dialog".
        shadowOf(Looper.getMainLooper()).idle();
        return (dialog_addImages) screen.getFragmentManager().findFragmentByTag("dialog");
    }

    static String images(dialog_addImages dialog) {
        // The dialog lists photos by loading a page into this WebView, and the last loaded URL is
        // that page's file URL.
        return shadowOf((WebView) dialog.getDialog().findViewById(R.id.wv_showImages)).getLastLoadedUrl();
    }

    // The camera, played here: it writes a picture at EXTRA_OUTPUT and answers RESULT_OK
    static void takePhoto(ActivityNewComplaint screen, dialog_addImages dialog) throws Exception {
        TestApp.installCamera();
        dialog.getDialog().findViewById(R.id.btnAddNewImage).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI's path is used directly as a file path. A 64 by 48 JPEG stands for the photo.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // No data intent is returned; the picture is read from the file the screen asked for.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    static void press(dialog_addImages dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Idling runs whatever the button's click posts to the main looper before the test checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String value(String sql) {
        return VMS3DB.getInstance(null).GetColValue(sql);
    }

    @Test
    public void complaintWithAPhotoIsSaved() throws Exception {
        Robolectric.buildService(MasterServiceV3.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(17.385);
        fix.setLongitude(78.4867);
        // The fix must exist before the photo is taken, so that the IMAGES row records
        // 17.385,78.4867.
        shadowOf(locations()).simulateLocation(fix);

        ActivityNewComplaint screen = complaint();
        // The title is "New " plus the complaintname extra plus " Complaint".
        assertEquals("New Road Complaint", ((TextView) screen.findViewById(R.id.activity_dashboard_title)).getText().toString());
        dialog_addImages dialog = addImage(screen);
        takePhoto(screen, dialog);
        assertEquals("17.385,78.4867", value("SELECT LAT || ',' || LON FROM IMAGES"));
        String page = new String(Files.readAllBytes(new File(images(dialog).replace("file://", "")).toPath()));
        assertTrue(page, page.contains("vms://deleteimage?id=" + value("SELECT IMAGEID FROM IMAGES")));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button closes the dialog and updates the screen's image count.
        assertEquals("Image Count : 1", ((TextView) screen.findViewById(R.id.txtpendingImages)).getText().toString());

        ((EditText) screen.findViewById(R.id.txtComplaintDescrption)).setText("Pothole near the school gate");
        ((EditText) screen.findViewById(R.id.txtLandmark)).setText("Bus stop");
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(screen.isFinishing());
        // The saved row holds zone 3, type 11, one image and SYNCFLAG 0. Its description is the
        // typed text followed by " Location LandMark: " and the landmark.
        assertEquals("3|11|1|0|Pothole near the school gate Location LandMark: Bus stop",
                value("SELECT ZONEID || '|' || COMPLAINTTYPEID || '|' || IMAGECOUNT || '|' || SYNCFLAG || '|' || COMPLAINTDESCRPTION FROM COMPLAINTS"));
        assertTrue(value("SELECT COMPLAINTNO FROM COMPLAINTS").startsWith("0001"));
        // The photo is tied to the complaint by COMPLAINTNO and marked as saved.
        assertEquals("1", value("SELECT IMAGESAVEFLAG FROM IMAGES WHERE COMPLAINTNO = (SELECT COMPLAINTNO FROM COMPLAINTS)"));
        assertTrue(PubVar.AppSettings.sendComplaint);
    }

    @Test
    public void photosAreDeletedByTheirLinkTheDialogsCancelAndTheScreensCancel() throws Exception {
        ActivityNewComplaint screen = complaint();
        dialog_addImages dialog = addImage(screen);
        takePhoto(screen, dialog);
        takePhoto(screen, dialog);
        WebView list = dialog.getDialog().findViewById(R.id.wv_showImages);
        // Following the link with the lowest IMAGEID deletes only that photo, leaving one of the
        // two.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "vms://deleteimage?id=" + value("SELECT min(IMAGEID) FROM IMAGES"));
        assertEquals("1", value("SELECT count(*) FROM IMAGES"));
        // The dialog's cancel button discards the remaining photo as well.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("0", value("SELECT count(*) FROM IMAGES"));
        assertEquals("Image Count : 0", ((TextView) screen.findViewById(R.id.txtpendingImages)).getText().toString());

        takePhoto(screen, addImage(screen));
        // Cancelling the screen deletes the photo taken in the new dialog and finishes the screen.
        screen.findViewById(R.id.btnCancel).performClick();
        assertEquals("0", value("SELECT count(*) FROM IMAGES"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
        // This first screen only switches GPS on; the screen under test is built separately so its
        // controller can recreate it.
        complaint();
        ActivityController<ActivityNewComplaint> controller = Robolectric.buildActivity(ActivityNewComplaint.class, new Intent()
                .putExtra("complaintname", "Road").putExtra("complaintid", "11").putExtra("zoneid", "3")).setup();
        dialog_addImages dialog = addImage(controller.get());
        TestApp.installCamera();
        dialog.getDialog().findViewById(R.id.btnAddNewImage).performClick();
        Uri output = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // The screen is recreated between the camera request and its answer, and the fragment
        // manager restores the dialog under the same tag.
        controller.recreate();
        dialog = (dialog_addImages) controller.get().getFragmentManager().findFragmentByTag("dialog");
        // Request code 1 is delivered straight to the restored dialog. The saved path shows that
        // the pending output URI survived the recreation.
        dialog.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(output.toString().replace("file://", "file:"), value("SELECT IMAGEPATH FROM IMAGES"));
    }

    @Test
    public void aShortDescriptionSavesNothingAndGpsOffIsPrompted() {
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityNewComplaint screen = Robolectric.buildActivity(ActivityNewComplaint.class, new Intent().putExtra("complaintname", "Road")).setup().get();
        // With GPS off, creating the screen shows this prompt. The intent here carries only the
        // complaint name.
        assertEquals("Dear user please make your gps enable!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) screen.findViewById(R.id.txtComplaintDescrption)).setText("Pot");
        screen.findViewById(R.id.btnSave).performClick();
        // "Pot" is refused as too short: a toast is shown, no row is saved, and the screen stays
        // open.
        assertEquals("Please make sure that you have enter proper complaint ", ShadowToast.getTextOfLatestToast());
        assertEquals("0", value("SELECT count(*) FROM COMPLAINTS"));
        assertFalse(screen.isFinishing());
    }
}
