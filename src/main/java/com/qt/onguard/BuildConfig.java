package com.qt.onguard;

/**
 * Compile-time constants for the VisiPatrol Android app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String  BUILD_TYPE = "release";
    public static final String  FLAVOR = "visipatrol";

    public static final String  APPLICATION_ID = "com.visipatrol.app";
    public static final String  VERSION_NAME = "1.0.241";
    public static final int     VERSION_CODE = 242;

    public static final String  BRAND_NAME = "VisiPatrol";
}
