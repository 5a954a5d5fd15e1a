/*
 * Supplies SocialStreamProvider to Dagger through one shared factory instance, whose get builds a
 * new provider on every call and caches nothing itself.
 */
package tv.velbedex.socialstream;

import dagger.internal.Factory;

public final class SocialStreamProvider_Factory implements Factory<SocialStreamProvider> {
  private static final SocialStreamProvider_Factory INSTANCE = new SocialStreamProvider_Factory();

  @Override
  public final SocialStreamProvider get() {
    return new SocialStreamProvider();
  }

  public static Factory<SocialStreamProvider> create() {
    return INSTANCE;
  }
}
