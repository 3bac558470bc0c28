package com.mivivik.android.camerabarcodetest;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivivik.android.camerabarcodetest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "NewKey";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.1";
}
