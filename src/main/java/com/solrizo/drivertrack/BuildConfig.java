package com.solrizo.drivertrack;

/**
 * Compile-time configuration for the DriverTrack admin client.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.solrizo.drivertrack.admin";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String SERVER_URL = "https://tracking-server.example/drivertrack";
    public static final String ROLE = "admin";
    /** Build flavor. */
    public static final String FLAVOR = "admin";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.1.0";
}
