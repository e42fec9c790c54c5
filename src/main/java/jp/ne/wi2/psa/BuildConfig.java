package jp.ne.wi2.psa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.ne.wi2.psa";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.15.5";
  public static final int VERSION_CODE = 1305;
}
