package com.valratix.stravatogpx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valratix.stravatogpx";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 222;
  public static final String VERSION_NAME = "4.6.3";
}
