package com.sydelix.g63002013.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sydelix.g63002013.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9017;
  public static final String VERSION_NAME = "17.11";
}
