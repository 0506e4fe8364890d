package com.caltevio.checkpermission;

import java.util.ArrayList;

/**
 * Told once per CheckPermission.check(): every permission held, or the ones refused.
 */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
