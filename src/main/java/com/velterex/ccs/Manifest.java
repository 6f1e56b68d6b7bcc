/*
 * Holds two permission name strings as constants, grouped under permission.
 */
package com.velterex.ccs;

public final class Manifest {
    public static final class permission {
        public static final String INSTALL_PACKAGES = "android.permission.INSTALL_PACKAGES";
        public static final String C2D_MESSAGE = "com.ccs.radius.permission.C2D_MESSAGE";
    }
}
