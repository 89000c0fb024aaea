package com.teldetec.sixsense.service;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teldetec.sixsense.service";
  public static final String BUILD_TYPE = "release_ci";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 11000000;
  public static final String VERSION_NAME = "1.10.0";
}
