package org.amnezia.awg;

/**
 * Build constants.
 */

public final class BuildConfig {
  public static final String APPLICATION_ID = "STR.BYPASS";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 21062026;
  public static final String VERSION_NAME = "2.1.1";

  public static final int MIN_SDK_VERSION = 24;
}
