package tv.velbedex.velbedex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.velbedex.velbedex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3020200;
  public static final String VERSION_NAME = "3.2.2";
  public static final String BUILD_INFO_EXTRA = null;
  public static final int APP_ID = 312;
  public static final String CGW_HOST = "cgw.example";
  public static final int VELBEDEX_APP_ID = 312;
  public static final String RGW_HOST = "rgw.example";
  public static final int APP_FLAVOR = 1;
  public static final int APP_VERSION = 1;
  public static final int APP_BRAND_ID = 1;
  public static final String BUILD_NUMBER = "1259f22";
  public static final String BUILD_TIME = "2018-07-09T14:45:40";
}
