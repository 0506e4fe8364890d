/*
 * Asks the system for the permissions in its intent and reports the outcome to CheckPermission
 * under the intent's key. onCreate either shows the rationale dialog or goes straight to
 * requestPermissions. onRequestPermissionsResult collects the denied permissions. If any were
 * denied and a denied message is set, it waits for the user to dismiss that dialog before
 * reporting.
 */
package com.caltevio.checkpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.caltevio.checkpermission.busevent.PermissionEvent;

import java.util.ArrayList;

/**
 * The transparent screen CheckPermission opens: the rationale first when one is set, then the
 * system request, then the denied message when something was refused.
 */
public class PermissionActivity extends Activity {

    private static final int REQUEST_CODE = 10;

    private int key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is 0 when the extra is absent. onPermissionResult then finds no waiting check and
        // only finishes the activity.
        key = getIntent().getIntExtra(CheckPermission.EXTRA_KEY, 0);

        String rationale = getIntent().getStringExtra(CheckPermission.EXTRA_RATIONALE_MESSAGE);
        if (TextUtils.isEmpty(rationale)) {
            requestPermissions();
        } else {
            // The dialog is not cancelable, so back or a tap outside cannot skip past it. The
            // button is the only way on to the request.
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(getIntent().getStringExtra(CheckPermission.EXTRA_RATIONALE_CONFIRM),
                            (dialog, which) -> requestPermissions())
                    .show();
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                getIntent().getStringArrayExtra(CheckPermission.EXTRA_PERMISSIONS), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code this activity used is handled.
        if (requestCode != REQUEST_CODE) return;

        ArrayList<String> denied = new ArrayList<>();
        // grantResults lines up with permissions by index. Any result other than
        // PERMISSION_GRANTED counts as denied.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }

        String deniedMessage = getIntent().getStringExtra(CheckPermission.EXTRA_DENIED_MESSAGE);
        // If everything was granted, the event carries true and an empty list. If something was
        // denied but no message is set, the denial is reported at once without a dialog.
        if (denied.isEmpty() || TextUtils.isEmpty(deniedMessage)) {
            CheckPermission.onPermissionResult(this, key, new PermissionEvent(denied.isEmpty(), denied));
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(deniedMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            CheckPermission.onPermissionResult(this, key, new PermissionEvent(false, denied)))
                    .show();
        }
    }
}
