/*
 * Tests StudyActivity under Robolectric. Each test gets a fresh study screen and its web view from
 * TestHost, then checks four things: the start page and its RwBridge interface, the version dialog
 * built from stored preferences, the back-press exit dialog that empties the cache directory
 * before finishing, and which result codes from the player screen make the page reload. Dialog
 * text is read through TestHost's alert and message helpers, so each test reads the dialog that
 * the call just before it opened.
 */
package com.caltevio.playerlib;

import static com.caltevio.TestHost.alert;
import static com.caltevio.TestHost.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.WebView;

import com.caltevio.TestHost;
import com.caltevio.playerlib.hybrid.HybridInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;

/**
 * The study screen, started on the start page as SplashActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyActivityTest {

    private StudyActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // The web view is looked up after the screen has been created, so every shadow lookup
        // below sees the view that the activity itself set up.
        activity = TestHost.studyScreen();
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void loadsTheGivenPageWithTheBridge() {
        assertEquals(activity.getString(R.string.start_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("RwBridge") instanceof HybridInterface);
    }

    @Test
    public void versionMenuShowsBothVersions() throws Exception {
        // commit, not apply, so both values are written before the menu handler reads them. The
        // expected message puts them on two lines: "ROSE : 3.2.1\nPLAYER : 7".
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("rose_version", "3.2.1").putInt("player_version", 7).commit();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Version", menu.getItem(0).getTitle());

        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals("ROSE : 3.2.1\nPLAYER : 7", message(alert()));
    }

    @Test
    public void backAsksThenClearsTheCacheAndClosesTheTask() throws Exception {
        // A file placed in the cache dir lets the test see that confirming the exit deletes what
        // the cache holds.
        File recording = new File(activity.getCacheDir(), "rec.wav");
        assertTrue(recording.createNewFile());

        activity.onBackPressed();
        AlertDialog dialog = alert();
        assertEquals(activity.getString(R.string.msg_exit), message(dialog));
        // The screen is not finishing yet: showing the dialog alone must not close it, and only
        // the positive button does.
        assertFalse(activity.isFinishing());

        TestHost.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(recording.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyResultOneFromThePlayerReloadsThePage() {
        ((HybridInterface) shadowOf(webView).getJavascriptInterface("RwBridge")).callPlayer("Player/index.html");
        // The captured intent is reused as the request that both results below answer.
        Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;

        // RESULT_OK is -1, so this result leaves the reload count at 0. Only result code 1 raises
        // it to 1.
        shadowOf(activity).receiveResult(player, Activity.RESULT_OK, null);
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        shadowOf(activity).receiveResult(player, 1, null);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
