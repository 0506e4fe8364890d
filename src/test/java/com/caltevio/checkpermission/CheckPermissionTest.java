/*
 * Drives CheckPermission against the Robolectric application with RECORD_AUDIO and
 * ACCESS_FINE_LOCATION, and records each listener callback as a string in answers so a test can
 * compare the exact sequence. When both permissions are already held, the listener answers at once
 * and no activity starts. Otherwise the check starts PermissionActivity, which the test builds
 * through TestHost.startNext and then steps through the rationale dialog, the system request and
 * the denied dialog by hand. The list and the listener are instance fields, so each test starts
 * with an empty record.
 */
package com.caltevio.checkpermission;

import static com.caltevio.TestHost.alert;
import static com.caltevio.TestHost.app;
import static com.caltevio.TestHost.message;
import static com.caltevio.TestHost.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.caltevio.TestHost;
import com.caltevio.eslulju.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's permission check: the rationale, the system request, the denied message, the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPermissionTest {

    /**
     * Callbacks are kept in arrival order; an empty list means the listener has not been called
     * yet, which the denied test checks before pressing the last button.
     */
    private final List<String> answers = new ArrayList<>();

    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            answers.add("granted");
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // ArrayList.toString formats the list, so a single denied RECORD_AUDIO gives "denied
            // [android.permission.RECORD_AUDIO]", as asserted below.
            answers.add("denied " + deniedPermissions);
        }
    };

    /**
     * Builds a new checker on every call; the rationale text, confirm label and denied message set
     * here are the resource strings the denied test compares with the dialogs.
     */
    private CheckPermission check() {
        return new CheckPermission(app()).setPermissionListener(listener)
                .setRationaleConfirmText(R.string.label_next)
                .setRationaleMessage(R.string.msg_pemission_all)
                .setDeniedMessage(R.string.msg_pemission)
                .setPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void heldPermissionsAnswerAtOnce() {
        // Both permissions are granted in the shadow application before the check, so the grant
        // must arrive synchronously inside check().
        TestHost.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        check().check();

        assertEquals(List.of("granted"), answers);
        // Null means no started activity with a component, so no PermissionActivity was opened.
        assertNull(TestHost.nextStartedActivity());
    }

    @Test
    public void rationaleThenRequestThenDeniedMessage() throws Exception {
        // Only location is held, so the system request should narrow to RECORD_AUDIO, as the
        // assertion on asked shows.
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        check().check();
        PermissionActivity activity = startNext(PermissionActivity.class);

        AlertDialog rationale = alert();
        assertEquals(app().getString(R.string.msg_pemission_all), message(rationale));
        assertEquals(app().getString(R.string.label_next), rationale.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // No system request exists while the rationale shows; the request is made only after its
        // button is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        TestHost.click(rationale, AlertDialog.BUTTON_POSITIVE);

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked));
        // Robolectric does not answer the request itself, so the denial is fed back with the
        // request code the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog denied = alert();
        assertEquals(app().getString(R.string.msg_pemission), message(denied));
        // The listener stays silent while the denied message shows; the refusal reaches it only
        // through that dialog's button.
        assertTrue(answers.isEmpty());
        TestHost.click(denied, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("denied [" + Manifest.permission.RECORD_AUDIO + "]"), answers);
        assertTrue(activity.isFinishing());
    }
}
