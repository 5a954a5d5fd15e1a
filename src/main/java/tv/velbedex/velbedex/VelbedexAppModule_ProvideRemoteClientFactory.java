/*
 * Dagger Factory that delegates each get() to the module's provideRemoteClient() and passes
 * through whatever VelbedexRemoteClient it returns, unless that is null.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;

import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;

/**
 * This is the provider for {@link VelbedexRemoteClient}
 *
 */
public final class VelbedexAppModule_ProvideRemoteClientFactory implements Factory<VelbedexRemoteClient> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideRemoteClientFactory(VelbedexAppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public final VelbedexRemoteClient get() {
    VelbedexRemoteClient provided = module.provideRemoteClient();
    // Null is rejected because the binding is not marked @Nullable, so consumers can rely on a
    // non-null client.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<VelbedexRemoteClient> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideRemoteClientFactory(module);
  }
}
