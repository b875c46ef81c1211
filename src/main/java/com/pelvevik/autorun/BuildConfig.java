package com.pelvevik.autorun;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.cloudphone";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_NUMBER = "200440";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "6.4";
}
