/*
 * Holds a granted flag and a list of denied permission names, which the two getters return
 * directly; both fields are also public.
 */
package com.caltevio.checkpermission.busevent;

import java.util.ArrayList;

public class PermissionEvent {

    public boolean p;
    public ArrayList<String> dps;

    public PermissionEvent(boolean p, ArrayList<String> dps) {
        this.p = p;
        this.dps = dps;
    }

    public boolean hasPermission() {
        return p;
    }

    public ArrayList<String> getDeniedPermissions() {
        return dps;
    }
}
