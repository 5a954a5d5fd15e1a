/*
 * Calls DataModule.provideVelbedexApiClient on every get(), so on its own it yields a new
 * VelbedexMobileApiClient each time; the component's ScopedProvider keeps the first one. A null
 * return is rejected with a NullPointerException.
 */
package tv.velbedex.ve.di;

import dagger.internal.Factory;

import tv.velbedex.api.VelbedexApiClient;

public final class DataModule_ProvideVelbedexApiClientFactory implements Factory<VelbedexApiClient> {

  private final DataModule module;

  public DataModule_ProvideVelbedexApiClientFactory(DataModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public VelbedexApiClient get() {
    VelbedexApiClient client = module.provideVelbedexApiClient();
    if (client == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return client;
  }

  public static Factory<VelbedexApiClient> create(DataModule module) {
    return new DataModule_ProvideVelbedexApiClientFactory(module);
  }
}
