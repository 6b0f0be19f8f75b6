package com.cydetia.view.bjckxz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cydetia.view.bjckxz";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11060700;
  public static final String VERSION_NAME = "9.4.0";
}
