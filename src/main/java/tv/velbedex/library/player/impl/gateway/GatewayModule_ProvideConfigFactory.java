/*
 * Adapts GatewayModule.provideConfig to a Dagger Factory. It calls the module on every get and
 * rejects a null result; caching is done by the scoped provider that wraps it.
 */
package tv.velbedex.library.player.impl.gateway;

import dagger.internal.Factory;

import tv.velbedex.config.GatewayConfig;

public final class GatewayModule_ProvideConfigFactory implements Factory<GatewayConfig> {
  private final GatewayModule module;

  public GatewayModule_ProvideConfigFactory(GatewayModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public GatewayConfig get() {
    GatewayConfig provided = this.module.provideConfig();
    // Enforces the non-null contract of the provider method by failing immediately.
    if(provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    } else {
      return provided;
    }
  }

  public static Factory<GatewayConfig> create(GatewayModule module) {
    return new GatewayModule_ProvideConfigFactory(module);
  }
}
