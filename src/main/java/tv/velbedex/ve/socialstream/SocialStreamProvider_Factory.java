/*
 * Dagger factory: each get builds a new SocialStreamProvider, and create always returns the single
 * enum constant.
 */
package tv.velbedex.ve.socialstream;

import dagger.internal.Factory;

public enum SocialStreamProvider_Factory implements Factory<SocialStreamProvider> {
  INSTANCE;

  @Override
  public SocialStreamProvider get() {
    return new SocialStreamProvider();
  }

  public static Factory<SocialStreamProvider> create() {
    return INSTANCE;
  }
}
