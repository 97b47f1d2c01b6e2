package com.dalmevia.corehub;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dalmevia.corehub";
  public static final String BUILD_TYPE = "publicTest";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.20.0-public-test";
  public static final String CENTER_BASE_URL = "";
  public static final String CENTER_PASSWORD = "";
  public static final String CENTER_USERNAME = "";
}
