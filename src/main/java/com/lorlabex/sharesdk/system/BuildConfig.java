package com.lorlabex.sharesdk.system;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.sharesdk.system";
  public static final String BUILD_TIME = "2021.07.07-17:19:10";

  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
