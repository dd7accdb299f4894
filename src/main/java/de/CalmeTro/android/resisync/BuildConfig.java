package de.CalmeTro.android.resisync;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.CalmeTro.android.resisync";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 77;
    public static final String VERSION_NAME = "6.3.0-R";
}
