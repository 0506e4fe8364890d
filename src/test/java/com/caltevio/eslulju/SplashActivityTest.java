/*
 * Starts SplashActivity with a CLEAR_TOP intent against the stub server. Each test checks what
 * follows from three inputs: the player version stored in default preferences, the player files in
 * the app's files dir, and the server's apps.tsv table. setUp saves the original apps.tsv bytes.
 * tearDown writes them back and calls stubServer again, which restarts the server if a test
 * stopped it, so a test's changes to the shared data folder end with that test. The permission
 * tests start without RECORD_AUDIO and READ_EXTERNAL_STORAGE and drive the request through
 * TestHost.answerPermissions.
 */
package com.caltevio.eslulju;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static com.caltevio.TestHost.alert;
import static com.caltevio.TestHost.answerPermissions;
import static com.caltevio.TestHost.app;
import static com.caltevio.TestHost.message;
import static com.caltevio.TestHost.startNext;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltevio.TestHost;
import com.caltevio.playerlib.StudyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The start and update screen, opened with the intent the location gate sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Path of apps.tsv in the shared stub data folder, and that file's bytes as they were before
     * the test.
     */
    private Path apps;
    private byte[] appsTable;

    @Before
    public void setUp() throws Exception {
        apps = TestHost.stubServer().resolve("apps.tsv");
        appsTable = Files.readAllBytes(apps);
        TestHost.armDevice();
        TestHost.network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        Files.write(apps, appsTable);
        // Restarts the server when a test such as serverDownShowsTheIoError has stopped it; when
        // it is still alive, this call does nothing.
        TestHost.stubServer();
    }

    private SplashActivity start(boolean granted) {
        // With granted true both permissions are held, so no permission screen is expected; with
        // false, a PermissionActivity must be answered before the flow goes on.
        if (granted) TestHost.grant(RECORD_AUDIO, READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(app(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static String text(SplashActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartDownloadsAndUnzipsThePlayer() throws Exception {
        SplashActivity activity = start(true);
        StudyActivity study = startNext(StudyActivity.class);

        assertEquals(app().getString(R.string.start_url), study.getIntent().getDataString());
        assertTrue(new File(app().getFilesDir(), "Player/test.html").isFile());
        // After a first start no .zip is left in the cache dir, so the download is removed once it
        // has been extracted into Player/.
        assertEquals(0, app().getCacheDir().list((dir, name) -> name.endsWith(".zip")).length);
        // The stored version after a fresh install is 3, the same value the next test presets to
        // skip the download.
        assertEquals(3, prefs().getInt("player_version", 0));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("Player : 3", text(activity, R.id.tvPlayer));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionShowsItAndGoesStraightToStudy() throws Exception {
        // commit() writes synchronously, so the preset version is stored before the activity reads
        // it.
        prefs().edit().putInt("player_version", 3).commit();
        Path page = new File(app().getFilesDir(), "Player/test.html").toPath();
        Files.createDirectories(page.getParent());
        // The page's content is set to "kept" and checked after StudyActivity starts, which shows
        // the player files are left alone when the versions match.
        Files.write(page, "kept".getBytes(UTF_8));
        SplashActivity activity = start(true);

        assertEquals("", text(activity, R.id.tvRose));
        assertEquals("Player : 3", text(activity, R.id.tvPlayer));
        startNext(StudyActivity.class);
        assertEquals("kept", new String(Files.readAllBytes(page), UTF_8));
    }

    @Test
    public void newerAppShowsTheMarketAlert() throws Exception {
        // A tab-separated row for this package with the values 2 and 3 makes the activity show the
        // market alert; its button opens the store page for the package and finishes the splash.
        Files.write(apps, "com.caltevio.eslulju\t2\t3\n".getBytes(UTF_8));
        SplashActivity activity = start(true);

        AlertDialog alert = alert();
        assertEquals(app().getString(R.string.msg_market_go), message(alert));
        TestHost.click(alert, AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app().getPackageName(), market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverErrorCodeShowsWithExit() throws Exception {
        // A table holding only another package's row makes the server answer with an error; the
        // alert shows the server's text, then the code in brackets on a new line.
        Files.write(apps, "com.example.other\t1\t3\n".getBytes(UTF_8));
        SplashActivity activity = start(true);

        AlertDialog alert = alert();
        assertEquals("unknown appId: " + app().getPackageName() + "\n[ -301 ]", message(alert));
        assertEquals(app().getString(R.string.label_exit), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        TestHost.click(alert, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverDownShowsTheIoError() throws Exception {
        // Nothing listens on stub.port, so the version request fails and the I/O error message is
        // shown.
        TestHost.stopStubServer();
        start(true);

        assertEquals(app().getString(R.string.err_io), message(alert()));
    }

    @Test
    public void asksForMicAndStorageAndGoesOnWhenAllowed() throws Exception {
        start(false);

        // The assertion fixes both the set and the order of the permissions the splash requests.
        assertArrayEquals(new String[]{RECORD_AUDIO, READ_EXTERNAL_STORAGE}, answerPermissions(true));
        startNext(StudyActivity.class);
    }

    @Test
    public void goesOnWhenRefused() throws Exception {
        start(false);

        answerPermissions(false);
        // The refusal first shows the denied message; after its button, the splash still goes on
        // to StudyActivity.
        TestHost.click(alert(), AlertDialog.BUTTON_POSITIVE);
        startNext(StudyActivity.class);
    }
}
