package tv.velbedex.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.velbedex.common";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 0;
  public static final String VERSION_NAME = "0";
  public static final String BUILD_INFO = "";
  public static final boolean ENABLE_HW_ENCODER_ON_ALL_DEVICES = false;
}
