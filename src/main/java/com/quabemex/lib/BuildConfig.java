package com.quabemex.lib;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quabemex.lib";
    public static final String BUILD_TYPE = "release";
}
