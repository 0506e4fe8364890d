/*
 * Launches GPSCheckActivity with the package's launch intent, after setUp has ensured the stub
 * server is running and set an arm64 ABI and a Wi-Fi network. Each test varies one input: the GPS
 * fix, whether location services are on, the network type, whether the server is reachable, or the
 * server's places.tsv. TestHost then plays the user's part by answering the permission request and
 * pressing dialog buttons. A test ends either with SplashActivity as the next started activity or
 * with the not-location message. The location is always set before launch. Any server change
 * happens before the permission answer, because that answer is what lets the check go on.
 */
package com.caltevio.eslulju;

import static com.caltevio.TestHost.alert;
import static com.caltevio.TestHost.answerPermissions;
import static com.caltevio.TestHost.app;
import static com.caltevio.TestHost.message;
import static com.caltevio.TestHost.startNext;
import static com.caltevio.TestHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.widget.TextView;

import com.caltevio.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The location gate, started from the launcher as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSCheckActivityTest {

    /**
     * Latitude and longitude pairs in degrees, passed to TestHost.location as the last GPS fix;
     * ULJU is the fix on every path that reaches SplashActivity, while ULSAN_NAMGU gets the
     * not-location message.
     */
    private static final double[] ULJU = {35.566, 129.123};
    private static final double[] ULSAN_NAMGU = {35.52, 129.31};

    @Before
    public void setUp() throws Exception {
        // Restarts the server if an earlier test stopped it; the data folder is copied only once
        // per JVM, so edits to it carry over between tests.
        TestHost.stubServer();
        TestHost.armDevice();
        TestHost.network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private GPSCheckActivity launch() {
        // The launch intent carries the action and category the launcher sends; setup() then runs
        // create, start and resume.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(GPSCheckActivity.class, launch).setup().get();
    }

    @Test
    public void fixInUljuOpensSplash() throws Exception {
        TestHost.location(true, ULJU[0], ULJU[1]);
        GPSCheckActivity activity = launch();

        // The assertion fixes both the set and the order of the five permissions the gate
        // requests.
        String[] asked = answerPermissions(true);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE}, asked);
        // The status text is read after the permissions are answered and before SplashActivity is
        // taken from the started-activity queue.
        assertEquals("APP 사용이 가능한 위치에 있는지 확인 중입니다.",
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        startNext(SplashActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fixInAnotherRegionShowsNotLocation() throws Exception {
        TestHost.location(true, ULSAN_NAMGU[0], ULSAN_NAMGU[1]);
        launch();
        answerPermissions(true);

        assertEquals(app().getString(R.string.msg_not_location), message(alert()));
    }

    @Test
    public void fixOutsideEveryRegionShowsNotLocation() throws Exception {
        TestHost.location(true, 10.0, 10.0);
        launch();
        answerPermissions(true);

        assertEquals(app().getString(R.string.msg_not_location), message(alert()));
    }

    @Test
    public void unreachableGeocoderShowsNotLocation() throws Exception {
        TestHost.location(true, ULJU[0], ULJU[1]);
        launch();
        // Stopped after launch but before the permission answer, so the lookup that follows finds
        // nothing listening on stub.port.
        TestHost.stopStubServer();
        answerPermissions(true);

        assertEquals(app().getString(R.string.msg_not_location), message(alert()));
    }

    @Test
    public void refusedPlaceListShowsNotLocation() throws Exception {
        // stubServer returns the shared data folder, so the running server sees the emptied file;
        // the finally block writes the original bytes back for later tests.
        Path places = TestHost.stubServer().resolve("places.tsv");
        byte[] kept = Files.readAllBytes(places);
        Files.write(places, new byte[0]);
        try {
            TestHost.location(true, ULJU[0], ULJU[1]);
            launch();
            answerPermissions(true);

            assertEquals(app().getString(R.string.msg_not_location), message(alert()));
        } finally {
            Files.write(places, kept);
        }
    }

    @Test
    public void refusedPermissionClosesTheTask() throws Exception {
        TestHost.location(true, ULJU[0], ULJU[1]);
        GPSCheckActivity activity = launch();

        // With allow false, every requested permission gets PERMISSION_DENIED in the result array.
        answerPermissions(false);
        // The denied message comes first; its button hands the refusal back.
        TestHost.click(alert(), android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationOffAsksForSettingsAndGoesOnWhenTheyReturn() throws Exception {
        TestHost.location(false, ULJU[0], ULJU[1]);
        GPSCheckActivity activity = launch();

        // With the GPS provider off, an alert comes before any permission request; its positive
        // button starts the location settings screen for a result.
        TestHost.click(alert(), android.app.AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Location is switched on before the result is delivered, so when the gate checks again it
        // finds location services on.
        TestHost.location(true, ULJU[0], ULJU[1]);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        answerPermissions(true);
        startNext(SplashActivity.class);
    }

    @Test
    public void noNetworkShowsItsToast() throws Exception {
        TestHost.location(true, ULJU[0], ULJU[1]);
        // A transport of -1 clears both the active network info and its capabilities.
        TestHost.network(-1);
        launch();

        assertTrue(ShadowToast.showedToast(app().getString(R.string.no_network_msg)));
    }

    @Test
    public void cellularAsksFirst() throws Exception {
        TestHost.location(true, ULJU[0], ULJU[1]);
        TestHost.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        launch();

        // The cellular prompt is an appcompat AlertDialog, which ShadowAlertDialog and
        // TestHost.alert do not track, so it is fetched through ShadowDialog and clicked directly.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.cellular_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // A condition that is already true makes waitUntil idle the main looper for 100 ms exactly
        // once, so the work queued by the click runs before the permission screen is awaited.
        waitUntil(() -> true);
        answerPermissions(true);
        // Ends with the whole gate run, so no answer of it is left to reach the next test.
        startNext(SplashActivity.class);
    }
}
