/*
 * Drives ShowMyWebContent under Robolectric. It is started with a url extra, its WebView client is
 * offered an ATTACH link and then an ordinary link, and finally back is pressed. An ATTACH link
 * becomes an AttachFiles request for a result, with FILETYPE and TRANID taken from the query,
 * while the page stays put. Any other link loads in the same WebView.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Job 8: web content shown from a local page's web:// or link:// link
@RunWith(RobolectricTestRunner.class)
public class ShowMyWebContentTest {

    @Test
    public void showsTheUrlOpensAttachLinksAndGoesBack() throws Exception {
        // Clears the app's static state first, because this class has no Servers rule to do it.
        TestApp.reset();
        ShowMyWebContent screen = Robolectric.buildActivity(ShowMyWebContent.class,
                new Intent().putExtra("url", "https://school-service.example/files/help.html")).setup().get();
        WebView web = screen.findViewById(R.id.webContent);
        assertEquals("https://school-service.example/files/help.html", shadowOf(web).getLastLoadedUrl());

        // INTENTTYPE=DOCUMENT is expected to arrive as the FILETYPE extra, and TRANID under its
        // own name.
        String attach = "https://school-service.example/form.asp?page=ATTACH&TRANID=T8&FILECATEGORY=DOC&INTENTTYPE=DOCUMENT";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, attach);
        Intent files = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AttachFiles.class.getName(), files.getComponent().getClassName());
        assertEquals("DOCUMENT", files.getStringExtra("FILETYPE"));
        assertEquals("T8", files.getStringExtra("TRANID"));
        // Exactly one activity was started, and the WebView did not navigate away from the shown
        // page.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals("https://school-service.example/files/help.html", shadowOf(web).getLastLoadedUrl());
        // An ordinary link returns true and is loaded by the screen itself, so the last loaded URL
        // changes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://school-service.example/files/other.html"));
        assertEquals("https://school-service.example/files/other.html", shadowOf(web).getLastLoadedUrl());

        // WebView takes no focus in this host, so back leaves the screen
        screen.onBackPressed();
        // Back finishes the activity rather than stepping back through the WebView's history.
        assertTrue(screen.isFinishing());
    }
}
