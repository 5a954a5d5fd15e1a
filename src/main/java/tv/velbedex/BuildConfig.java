package tv.velbedex;

public final class BuildConfig {
  public final static boolean MEASURED_PROVIDER_ENABLED = false;
}
