package net.calmera.bookend;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.ac.keio.tsushin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "customKeiotsushin";
  public static final int VERSION_CODE = 1200600;
  public static final String VERSION_NAME = "1.20.6.0";
}
