/*
 * Fixed build constants: package name, debugging switched off, release build type.
 */
package com.bradetro.huang17.hysdk;

public final class SdkConfig {
    public static final String PACKAGE_NAME = "com.example.hysdk";
    public static final boolean DEBUG_ENABLED = false;
    public static final String BUILD_TYPE = "release";
}
