package com.example.shakeflashlight;

/** Build constants, as the Android build would generate them for this release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
