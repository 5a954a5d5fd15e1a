/*
 * Adapts GatewayModule.provideDeviceInfo to a Dagger Factory. It calls the module on every get and
 * rejects a null result; caching is done by the scoped provider that wraps it.
 */
package tv.velbedex.library.player.impl.gateway;

import dagger.internal.Factory;

import tv.velbedex.library.player.impl.DeviceInfo;

public final class GatewayModule_ProvideDeviceInfoFactory implements Factory<DeviceInfo> {
  private final GatewayModule module;

  public GatewayModule_ProvideDeviceInfoFactory(GatewayModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public DeviceInfo get() {
    DeviceInfo provided = this.module.provideDeviceInfo();
    // Enforces the non-null contract of the provider method by failing immediately.
    if(provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    } else {
      return provided;
    }
  }

  public static Factory<DeviceInfo> create(GatewayModule module) {
    return new GatewayModule_ProvideDeviceInfoFactory(module);
  }
}
