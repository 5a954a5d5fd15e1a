package tv.velbedex.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.velbedex.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "internal";
  public static final String BUILD_NUMBER = "95fc91a";
  public static final String BUILD_TIME = "2016-08-18T17:40:27+02:00";
  public static final String BUILD_INFO = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "";

  public static final Double APIKEY_VERSION = null;

  public static final Integer APPID = null;
  public static final int APPID_VERSION = 1;
  public static final boolean EXO_PLAYER = true;
  public static final boolean SURFACE_VIEW = false;
}
