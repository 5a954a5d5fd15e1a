/*
 * Dagger factory for AdFreeState: create returns the single enum constant, and get builds a new
 * instance on every call.
 */
package tv.velbedex.ve.remoteservice.data;

import dagger.internal.Factory;

public enum AdFreeState_Factory implements Factory<AdFreeState> {
  INSTANCE;

  @Override
  public AdFreeState get() {
    return new AdFreeState();
  }

  public static Factory<AdFreeState> create() {
    return INSTANCE;
  }
}
