/*
 * Runs one permission check per builder. The setters fill in the permissions and the dialog texts.
 * check() then either calls the listener at once, or stores the builder in the static pending map
 * under a fresh key and starts PermissionActivity with the missing permissions and texts as
 * extras. When the user has answered, PermissionActivity calls onPermissionResult with that key.
 * That takes the builder out of the map and tells its listener. The map and the key counter are
 * static, so every check in the process shares them.
 */
package com.caltevio.checkpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.caltevio.checkpermission.busevent.PermissionEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builder for one run-time permission check. check() answers at once when every permission is
 * held; otherwise PermissionActivity asks for the missing ones and hands the result back here.
 */
public class CheckPermission {

    /**
     * PermissionActivity reads these same constants. If an extra is absent it gets a default
     * instead: null for a text, 0 for the key.
     */
    static final String EXTRA_KEY = "key";
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE_MESSAGE = "rationale_message";
    static final String EXTRA_RATIONALE_CONFIRM = "rationale_confirm";
    static final String EXTRA_DENIED_MESSAGE = "denied_message";

    /**
     * Checks waiting for PermissionActivity, by the key their intent carries.
     */
    private static final HashMap<Integer, CheckPermission> pending = new HashMap<>();
    /**
     * check() pre-increments this, so the first key it hands out is 1.
     */
    private static int nextKey = 0;

    private final Context context;
    private PermissionListener listener;
    private String rationaleConfirmText;
    private String rationaleMessage;
    private String deniedMessage;
    private String[] permissions = new String[0];

    public CheckPermission(Context context) {
        this.context = context;
        // The confirm text defaults to the platform OK string. The rationale and denied messages
        // stay null unless set, and PermissionActivity skips a dialog whose message is empty.
        rationaleConfirmText = context.getString(android.R.string.ok);
    }

    public CheckPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public CheckPermission setRationaleConfirmText(int resId) {
        return setRationaleConfirmText(context.getString(resId));
    }

    public CheckPermission setRationaleConfirmText(String text) {
        rationaleConfirmText = text;
        return this;
    }

    public CheckPermission setRationaleMessage(int resId) {
        rationaleMessage = context.getString(resId);
        return this;
    }

    public CheckPermission setDeniedMessage(int resId) {
        return setDeniedMessage(context.getString(resId));
    }

    public CheckPermission setDeniedMessage(String message) {
        deniedMessage = message;
        return this;
    }

    public CheckPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted go into the request. For example, asking for CAMERA
            // and RECORD_AUDIO while CAMERA is already held sends just RECORD_AUDIO.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            if (listener != null) listener.onPermissionGranted();
            return;
        }

        // The intent carries only the key and not the listener, so the builder must stay reachable
        // here until the activity reports back.
        int key = ++nextKey;
        pending.put(key, this);
        Intent intent = new Intent(context, PermissionActivity.class)
                .putExtra(EXTRA_KEY, key)
                .putExtra(EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                .putExtra(EXTRA_RATIONALE_MESSAGE, rationaleMessage)
                .putExtra(EXTRA_RATIONALE_CONFIRM, rationaleConfirmText)
                .putExtra(EXTRA_DENIED_MESSAGE, deniedMessage);
        // A service or the application context has no task to start an activity in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Called by PermissionActivity with the user's answer: tells the waiting check's listener and
     * closes the activity.
     */
    static void onPermissionResult(Activity activity, int key, PermissionEvent event) {
        // remove rather than get, so each key answers once. A second result for the same key finds
        // null and only closes the activity.
        CheckPermission check = pending.remove(key);
        // The activity is closed whatever the outcome, even when no check or listener is waiting
        // for it.
        activity.finish();
        if (check == null || check.listener == null) return;

        if (event.hasPermission()) {
            check.listener.onPermissionGranted();
        } else {
            check.listener.onPermissionDenied(event.getDeniedPermissions());
        }
    }
}
