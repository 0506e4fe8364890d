/*
 * Each test takes the web view from the study screen, calls its DownloadListener as WebView would
 * for a PDF attachment, and counts the requests DownloadManager received. With the storage
 * permission held, the download is enqueued at once. When the permission is missing, nothing is
 * enqueued until the user answers. A refusal leaves no request.
 */
package com.caltevio.playerlib.view;

import static com.caltevio.TestHost.alert;
import static com.caltevio.TestHost.answerPermissions;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.webkit.WebView;

import com.caltevio.TestHost;
import com.caltevio.playerlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Page downloads of the study screen's web view, called as WebView calls its download listener.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewExTest {

    private WebView webView;
    private DownloadManager downloads;

    @Before
    public void setUp() {
        // studyScreen starts StudyActivity with start_url as its data, the way the splash screen
        // does.
        webView = TestHost.studyScreen().findViewById(R.id.webView);
        downloads = webView.getContext().getSystemService(DownloadManager.class);
    }

    private void pageDownload() {
        // The filename in the Content-Disposition header is what the first test expects as the
        // request's title.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://lms.example/files/get.asp?id=3",
                "Mozilla/5.0 APP_SEVEN", "attachment; filename=\"words.pdf\"", "application/pdf", 2048);
    }

    @Test
    public void heldPermissionEnqueuesAtOnce() {
        TestHost.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pageDownload();
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("words.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getTitle());
    }

    @Test
    public void missingPermissionIsAskedAndTheDownloadWaitsForIt() throws Exception {
        pageDownload();
        // Nothing may be enqueued before the user answers.
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, answerPermissions(true));
        // answerPermissions(true) grants the permission before delivering the results, so the
        // waiting download is enqueued during that call.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void refusedPermissionDropsTheDownload() throws Exception {
        pageDownload();
        answerPermissions(false);
        // The denial alert is dismissed first, and the download must still not be enqueued
        // afterwards.
        TestHost.click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }
}
