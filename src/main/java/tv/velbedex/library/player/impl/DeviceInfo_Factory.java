/*
 * Dagger factory for DeviceInfo: each get builds a new instance with the Context the provider
 * gives at that moment. It keeps no instance of its own, so one shared DeviceInfo has to come from
 * scoping applied elsewhere.
 */
package tv.velbedex.library.player.impl;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceInfo_Factory implements Factory<DeviceInfo> {
  private final Provider<Context> contextProvider;

  public DeviceInfo_Factory(Provider<Context> contextProvider) {  
    // This check runs only when assertions are enabled.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public final DeviceInfo get() {  
    return new DeviceInfo(contextProvider.get());
  }

  public static Factory<DeviceInfo> create(Provider<Context> contextProvider) {  
    return new DeviceInfo_Factory(contextProvider);
  }
}
