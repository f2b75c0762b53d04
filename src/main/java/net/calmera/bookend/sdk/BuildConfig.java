package net.calmera.bookend.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "net.calmera.bookend.sdk";
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "net.calmera.bookend.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "excludeMCViewer";
  public static final int VERSION_CODE = 10505;
  public static final String VERSION_NAME = "1.5.5";
}
