/*
 * Dagger Factory that hands out the Config returned by the module's provideConfiguration(),
 * calling it anew on each get().
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;

import tv.velbedex.config.Config;

/**
 * This is the provider for {@link Config}
 *
 */
public final class VelbedexAppModule_ProvideConfigurationFactory implements Factory<Config> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideConfigurationFactory(VelbedexAppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public final Config get() {
    Config provided = module.provideConfiguration();
    if (provided == null) {
      // A null Config is refused here, so injection points never receive null.
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static equivalent of the constructor; the factory itself stores no Config between calls.
   */
  public static Factory<Config> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideConfigurationFactory(module);
  }
}
