package melviro.allfmplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Fields from default config.
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "melviro.allfmplayer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "24.08.01";
}
