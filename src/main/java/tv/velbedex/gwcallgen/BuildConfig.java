package tv.velbedex.gwcallgen;

/*
 * GENERATED CODE, DO NOT CHANGE
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "tv.velbedex.gwcallgen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 0;
  public static final String VERSION_NAME = "0";
  public static final String CGW_URL = "http://cgw.example";
  public static final boolean CGW_ENABLED = true;
  public static final String RGW_URL_HTTP = "http://rgw.example/gateway.php";
  public static final String RGW_URL_HTTPS = "https://rgw.example/gateway.php";
  public static final String BUILD_NUMBER = "19c3be9";
  public static final int APP_VERSION = 1;
  public static final int APP_ID = 302;
  public static final int APP_BRAND_ID = 1;
  public static final int APP_FLAVOR = 1;
  public static final boolean DEBUG = false;
}
