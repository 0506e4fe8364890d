/*
 * Declares one permission name string constant, nested in a class named permission.
 */
package com.caltevio.eslulju;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.caltevio.eslulju.permission.C2D_MESSAGE";
    }
}
