/*
 * Drives the app screen by screen in Robolectric. It starts a stub server as a child Java process
 * and fakes the device ABI, a GPS fix and a Wi-Fi network. It then builds each activity the app
 * starts, in turn. A PermissionActivity is answered; any other screen is remembered and printed
 * when the next intent is not another permission request. The loop ends once waitForNextActivity
 * finds nothing within its 60 polls. The server process is destroyed however the run ends.
 */
package com.caltevio.eslulju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.caltevio.checkpermission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.Socket;
import java.time.Duration;

/**
 * Starts the app as Android does, from the launcher activity of the manifest, with the stub
 * server of stubs/server, and prints what each screen shows. It does the host's part only: an ARM
 * device on Wi-Fi with a GPS fix in Ulju-gun, and a user who allows what the app asks.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server is started first, and startStubServer returns only after a connection to its
        // port succeeds, so the app's first request finds it listening.
        Process server = startStubServer();
        try {
            run();
        } finally {
            server.destroy();
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Code that reads Build's supported ABIs sees only 64-bit ARM.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The GPS provider is switched on and given a cached fix, so a last-known-location read
        // returns that fix at once.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.566);
        fix.setLongitude(129.123);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Both the older NetworkInfo API and NetworkCapabilities report Wi-Fi, so either way of
        // checking the connection sees it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        // The first activity comes from the manifest's launcher entry, as on a device.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (next != null) {
            // setup() takes the activity through create, start, post-create, resume and visible,
            // so it is laid out before it is answered or printed.
            Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // A permission screen is answered and never stored, so screen keeps pointing at the
            // last ordinary screen.
            if (started instanceof PermissionActivity) {
                allow(started);
            } else {
                screen = started;
            }
            next = waitForNextActivity(started);
            // A screen is shown as it stands when it hands over to the next one.
            if (next == null || !next.getComponent().getClassName().equals(PermissionActivity.class.getName())) {
                print(screen);
            }
        }
    }

    /** The user taps the rationale's button, then Allow on the system request. */
    private void allow(Activity activity) {
        // This is the latest dialog of the whole run, so the isShowing check keeps an old,
        // dismissed dialog from being clicked again.
        Dialog rationale = ShadowDialog.getLatestDialog();
        if (rationale instanceof android.app.AlertDialog && rationale.isShowing()) {
            System.out.println("[PermissionActivity] " + shadowOf((android.app.AlertDialog) rationale).getMessage());
            ((android.app.AlertDialog) rationale).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the work queued by the click run before the request is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Granting in the shadow first makes later checkSelfPermission calls agree with the
        // results passed in below.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Called directly with the request's own code, as the system would after the user taps
        // Allow.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, results);
    }

    private Intent waitForNextActivity(Activity activity) throws InterruptedException {
        // Polls up to 60 times. Each poll advances the main looper clock by 100 ms, then sleeps 50
        // ms of real time so background threads such as HttpService requests can finish.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            // An intent without a component is implicit, meant for some other app. It is printed
            // and polling goes on.
            if (next != null) System.out.println("[system] " + next);
            Thread.sleep(50);
        }
        return null;
    }

    private void print(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
        describe(activity.getWindow().getDecorView(), out);
        // The same caveat as in allow applies: only a dialog still showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            out.append("\n  dialog: ").append(shadowOf((android.app.AlertDialog) dialog).getMessage());
        }
        System.out.println(out);
    }

    private void describe(View view, StringBuilder out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof ProgressBar && ((ProgressBar) view).getMax() > 0) {
            out.append("\n  progress ").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
        } else if (view instanceof WebView) {
            // Robolectric renders no page, so the shadow's last loaded URL stands for what the web
            // view shows.
            out.append("\n  page ").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private Process startStubServer() throws Exception {
        // The port comes from the system property stub.port. Integer.parseInt below throws if it
        // is unset.
        String port = System.getProperty("stub.port");
        // Runs the server's single-file Java source on the same JVM installation as the test.
        // inheritIO merges its output into the test's output.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/StubServer.java", port).inheritIO().start();
        // Polls up to 100 times, 100 ms apart, about 10 seconds at most. Try-with-resources closes
        // each probe socket at once.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                return server;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }
}
