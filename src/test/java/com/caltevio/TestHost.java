package com.caltevio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.caltevio.checkpermission.PermissionActivity;
import com.caltevio.playerlib.StudyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The host's part in the tests: the stub server, the device (ABI, network, location), the user's
 * answers to permission requests, and waiting for the app's background work.
 */
public final class TestHost {

    private static Process server;
    private static Path data;

    private TestHost() {
    }

    // region ::: stub server

    /**
     * Starts the stub server of stubs/server on stub.port with a copy of its data, once; returns
     * that data folder, which tests may read and change.
     */
    public static synchronized Path stubServer() throws Exception {
        if (data == null) {
            data = Files.createTempDirectory("stub-data");
            Path source = Paths.get("stubs/server/data");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = data.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) Files.createDirectories(copy);
                    else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        if (server == null || !server.isAlive()) {
            server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/server/StubServer.java", port(), data.toString())
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; i < 150 && !listening(); i++) Thread.sleep(100);
            if (!listening()) fail("stub server did not start");
        }
        return data;
    }

    public static synchronized void stopStubServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        for (int i = 0; i < 50 && listening(); i++) Thread.sleep(100);
    }

    private static String port() {
        return System.getProperty("stub.port");
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", Integer.parseInt(port()))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // endregion

    // region ::: device

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void armDevice() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
    }

    /** The active network: TRANSPORT_WIFI, TRANSPORT_CELLULAR, or -1 for none. */
    public static void network(int transport) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        if (transport < 0) {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
            return;
        }
        int type = transport == NetworkCapabilities.TRANSPORT_WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Location services on or off, and the device's last GPS fix. */
    public static void location(boolean enabled, double latitude, double longitude) {
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    // endregion

    // region ::: the app's screens

    /** The study screen on the start page, started as SplashActivity starts it. */
    public static StudyActivity studyScreen() {
        Intent intent = new Intent(app(), StudyActivity.class)
                .setData(Uri.parse(app().getString(com.caltevio.playerlib.R.string.start_url)));
        return Robolectric.buildActivity(StudyActivity.class, intent).setup().get();
    }

    /** Runs the main looper and waits for background threads until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(30);
        }
        fail("condition not reached");
    }

    /** The next activity the app started, skipping the system's own screens. */
    public static Intent nextStartedActivity() {
        Intent next;
        do {
            next = shadowOf(app()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Waits for the next activity the app starts and starts it as Android would. */
    public static <T extends Activity> T startNext(Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStartedActivity()) != null);
        if (!type.getName().equals(next[0].getComponent().getClassName())) {
            fail("started " + next[0].getComponent().getClassName() + " instead of " + type.getName());
        }
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /**
     * The user's part in a permission check: the rationale's button when one shows, then Allow or
     * Deny on the system request for each permission asked; returns the permissions asked.
     */
    public static String[] answerPermissions(boolean allow) throws InterruptedException {
        PermissionActivity activity = startNext(PermissionActivity.class);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        if (rationale != null && rationale.isShowing()) {
            click(rationale, AlertDialog.BUTTON_POSITIVE);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission requested", request);
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            grant(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestedPermissions;
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert dialog, once it shows. */
    public static AlertDialog alert() throws InterruptedException {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Runs the main looper one task at a time and collects each URL the web view loads, as the
     * bridge answers the page with javascript: URLs, until one starts with the given prefix.
     */
    public static List<String> loadsUntil(WebView webView, String prefix) throws InterruptedException {
        List<String> loads = new ArrayList<>();
        String[] last = {shadowOf(webView).getLastLoadedUrl()};
        waitUntilEach(() -> {
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(last[0])) {
                loads.add(url);
                last[0] = url;
            }
            return url != null && url.startsWith(prefix) && !loads.isEmpty();
        });
        return loads;
    }

    private static void waitUntilEach(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                ShadowLooper.runMainLooperOneTask();
                if (condition.getAsBoolean()) return;
            }
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    // endregion
}
