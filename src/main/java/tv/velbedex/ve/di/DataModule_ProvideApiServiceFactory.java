/*
 * Adapts DataModule.provideApiService to a Provider: each get() first fetches the API client from
 * the supplied provider, then asks the module for the service and rejects a null result with a
 * NullPointerException. It caches nothing, so whether repeated calls share one service depends on
 * the ScopedProvider that DaggerDataComponent wraps around it.
 */
package tv.velbedex.ve.di;

import dagger.internal.Factory;

import javax.inject.Provider;

import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.api.VelbedexApiService;

public final class DataModule_ProvideApiServiceFactory implements Factory<VelbedexApiService> {
    private final DataModule module;
    private final Provider<VelbedexApiClient> apiClientProvider;

    public DataModule_ProvideApiServiceFactory(DataModule module,
            Provider<VelbedexApiClient> apiClientProvider) {
        // These checks run only with assertions enabled; without them a null module or provider
        // surfaces later as a NullPointerException in get().
        assert module != null;
        this.module = module;
        assert apiClientProvider != null;
        this.apiClientProvider = apiClientProvider;
    }

    @Override
    public VelbedexApiService get() {
        VelbedexApiService service = module.provideApiService(apiClientProvider.get());
        if (service == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return service;
    }

    public static Factory<VelbedexApiService> create(
            DataModule module, Provider<VelbedexApiClient> apiClientProvider) {
        return new DataModule_ProvideApiServiceFactory(module, apiClientProvider);
    }
}
