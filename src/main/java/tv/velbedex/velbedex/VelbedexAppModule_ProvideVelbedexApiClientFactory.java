/*
 * Generated Dagger factory for VelbedexApiClient. It delegates to provideVelbedexApiClient and
 * throws NullPointerException when that returns null.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import tv.velbedex.api.VelbedexApiClient;

/**
 * Each get() constructs a new VelbedexMobileApiClient; no instance is kept here.
 */
public final class VelbedexAppModule_ProvideVelbedexApiClientFactory implements Factory<VelbedexApiClient> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideVelbedexApiClientFactory(VelbedexAppModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public VelbedexApiClient get() {  
    // Sharing depends on the @Singleton scope of the module method; the VelbedexApiService binding
    // then reads its service from that same shared client.
    return Preconditions.checkNotNull(
        module.provideVelbedexApiClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VelbedexApiClient> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideVelbedexApiClientFactory(module);
  }

  /** Proxies {@link VelbedexAppModule#provideVelbedexApiClient()}.*/
  public static VelbedexApiClient proxyProvideVelbedexApiClient(VelbedexAppModule module) {
    return module.provideVelbedexApiClient();
  }
}
