package com.raltenex.fitbridge;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.3.5";
    public static final int VERSION_CODE = 11;
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "com.raltenex.fitbridge";
    public static final boolean DEBUG = true;
    // The update server: in this debug build, the stand-in on this machine (stubs/UpdateServer).
    public static final String UPDATE_URL = "http://127.0.0.1:8765/release.json";
}
