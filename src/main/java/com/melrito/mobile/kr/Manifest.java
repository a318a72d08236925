/*
 * Holds the app's C2D message permission name as a constant.
 */
package com.melrito.mobile.kr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melrito.mobile.kr.permission.C2D_MESSAGE";
    }
}
