/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.galsalio.indonesia.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galsalio.indonesia.app.permission.C2D_MESSAGE";
    }
}
