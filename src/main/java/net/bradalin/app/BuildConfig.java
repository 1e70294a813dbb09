package net.bradalin.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ro.rcsrds.storage";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "rcsrds";
    public static final int VERSION_CODE = 30906;
    public static final String VERSION_NAME = "3.9.6";
}
