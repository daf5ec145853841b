package com.renralin.aeroguitar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renralin.aeroguitar";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2791;
  public static final String VERSION_NAME = "2.7.91";
}
