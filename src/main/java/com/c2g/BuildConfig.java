package com.c2g;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.vendor_app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "vendorapp";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.6.5";
}
