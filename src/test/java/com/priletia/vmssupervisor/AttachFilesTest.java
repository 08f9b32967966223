/*
 * Tests the attach screen for each FILETYPE extra: CAMERAPICTURE, GALLERY and DOCUMENT. The screen
 * asks a picker for a result, and answer plays that picker's reply. Chosen files end up in
 * AppTempPath and are recorded as FILE rows for transaction T7 and category SITE, which rows reads
 * back joined by commas. No server rule is used here; start only resets state and sets up the
 * app's paths.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

// Job 7: attaching a picture from the camera, pictures from the gallery, or a document
@RunWith(RobolectricTestRunner.class)
public class AttachFilesTest {

    @Before
    public void start() throws Exception {
        TestApp.reset();
        // Sets up the settings that give AppTempPath and the other paths the screen writes under.
        PubVar.AppSettings.InitializeAppSettings(RuntimeEnvironment.getApplication());
    }

    static AttachFiles attach(String type) {
        return Robolectric.buildActivity(AttachFiles.class, new Intent().putExtra("FILETYPE", type)
                .putExtra("TRANID", "T7").putExtra("FILECATEGORY", "SITE")).setup().get();
    }

    // The phone's picker answers the request that the screen made
    static void answer(AttachFiles screen, int result, Intent data) {
        // Takes the request the screen made on start, so each screen can be answered only once.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, result, data);
    }

    static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static String rows(String what) {
        // Joins one column, or expression, over all matching rows in insertion order. With no rows
        // the value reads as an empty string, as the last test expects.
        return VMS3DB.getInstance(RuntimeEnvironment.getApplication()).GetColValue("SELECT group_concat(" + what + ", ',') FROM FILE WHERE TRANSACTIONID = 'T7' AND FILECATEGORY = 'SITE'");
    }

    @Test
    public void eachWayOfChoosingWritesItsFileRows() throws Exception {
        TestApp.installCamera();
        AttachFiles screen = attach("CAMERAPICTURE");
        // peek leaves the request in place so that answer can take it afterward.
        Uri output = shadowOf(screen).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the provider's "temp" path is AppTempPath
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(PubVar.AppSettings.AppTempPath, output.getLastPathSegment()));
        // The camera answers with no data intent; the screen uses the file it named.
        answer(screen, Activity.RESULT_OK, null);
        assertEquals("jpg", rows("FILETYPE"));
        // Height and width are read from the saved picture: 48 and 64.
        assertEquals("48,64", rows("HEIGHT || ',' || WIDTH"));
        assertTrue(rows("FILEPATH").contains(PubVar.AppSettings.AppTempPath));
        assertTrue(new File(rows("FILEPATH")).isFile());
        // After saving, the screen returns RESULT_OK to whatever opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        answer(attach("GALLERY"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("one.jpg"))));
        Intent several = new Intent();
        // Two clip items take the multiple-selection path, which adds one row per item.
        several.setClipData(ClipData.newRawUri("", Uri.fromFile(picture("two.jpg"))));
        several.getClipData().addItem(new ClipData.Item(Uri.fromFile(picture("three.jpg"))));
        answer(attach("GALLERY"), Activity.RESULT_OK, several);
        File report = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        java.nio.file.Files.write(report.toPath(), "%PDF-1.4".getBytes());
        answer(attach("DOCUMENT"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));

        assertEquals("jpg,jpg,jpg,jpg,pdf", rows("FILETYPE"));
        // The camera file's name is not fixed, so the regex removes everything before the first
        // comma and keeps the comma.
        assertEquals(",one.jpg,two.jpg,three.jpg,report.pdf", rows("FILENAME").replaceFirst("^[^,]*", ""));
        for (String name : new String[]{"one.jpg", "two.jpg", "three.jpg", "report.pdf"})
            assertTrue(new File(PubVar.AppSettings.AppTempPath, name).isFile());
    }

    @Test
    public void nothingIsSavedForALargeFileOrNoChoice() throws Exception {
        File large = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.mp4");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // 21 MB is above the 20 MB limit stated in the toast.
            file.setLength(21L * 1024 * 1024);
        }
        AttachFiles screen = attach("DOCUMENT");
        answer(screen, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(large)));
        assertEquals("The Allowed size of file is 20 MB. Please compress the file and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // An OK answer with neither data nor clip data counts as no choice.
        answer(attach("GALLERY"), Activity.RESULT_OK, new Intent());
        assertEquals("No Files were chosen, Try Again.", ShadowToast.getTextOfLatestToast());

        screen = attach("GALLERY");
        answer(screen, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        // None of the three answers wrote a row, so the joined value is empty.
        assertEquals("", rows("FILEPATH"));
    }
}
