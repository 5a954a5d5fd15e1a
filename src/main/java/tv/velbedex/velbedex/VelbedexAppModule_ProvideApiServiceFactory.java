/*
 * Generated Dagger factory for VelbedexApiService. get() takes a client from apiClientProvider and
 * returns the service that provideApiService reads from it. It throws NullPointerException if that
 * service is null. The proxy method does the same without the null check.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.api.VelbedexApiService;

public final class VelbedexAppModule_ProvideApiServiceFactory implements Factory<VelbedexApiService> {
  private final VelbedexAppModule module;
  private final Provider<VelbedexApiClient> apiClientProvider;

  public VelbedexAppModule_ProvideApiServiceFactory(VelbedexAppModule module, Provider<VelbedexApiClient> apiClientProvider) {  
    assert module != null;
    this.module = module;
    assert apiClientProvider != null;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public VelbedexApiService get() {  
    // If the client's getVelbedexApiService returns null, the failure shows up here at injection
    // time rather than at the first API call.
    return Preconditions.checkNotNull(
        module.provideApiService(apiClientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VelbedexApiService> create(VelbedexAppModule module, Provider<VelbedexApiClient> apiClientProvider) {
    return new VelbedexAppModule_ProvideApiServiceFactory(module, apiClientProvider);
  }

  /** Proxies {@link VelbedexAppModule#provideApiService(VelbedexApiClient)}.*/
  public static VelbedexApiService proxyProvideApiService(VelbedexAppModule module, VelbedexApiClient apiClient) {
    return module.provideApiService(apiClient);
  }
}
