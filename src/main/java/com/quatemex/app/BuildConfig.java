package com.quatemex.app;

public final class BuildConfig {
    public static final String VERSION_NAME = "2.1.48";
    public static final int VERSION_CODE = 57;
    public static final String DISTRIBUTION_CHANNEL = "direct";
    public static final String APPLICATION_ID = "com.quatemex.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final boolean DEBUG = false;
    public static final boolean TESTER_BUILD = true;
}
