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
  public static final String CGW_HOST = server("https://cgw.example").replaceFirst(".*://", "");
  public static final int VELBEDEX_APP_ID = 312;
  public static final String RGW_HOST = server("https://rgw.example").replaceFirst(".*://", "");
  public static final int APP_FLAVOR = 1;
  public static final int APP_VERSION = 1;
  public static final int APP_BRAND_ID = 1;
  public static final String BUILD_NUMBER = "1259f22";
  public static final String BUILD_TIME = "2018-07-09T14:45:40";

  /**
   * Every server the app talks to is reached through here: the system property tv.velbedex.server
   * (for example http://127.0.0.1:8080) replaces the scheme, host and port of all of them, and each
   * keeps its own path. Unset, each keeps its own url.
   */
  public static String server(String url) {
    return System.getProperty("tv.velbedex.server", url);
  }
}
