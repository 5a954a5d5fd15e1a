/*
 * Turns DataModule.provideMediaService into a Provider: get() pulls the API client from the given
 * provider, asks the module for the media service and throws NullPointerException on a null
 * result. No caching happens here; passing a scoped client provider makes the service come from
 * that shared client.
 */
package tv.velbedex.ve.di;

import dagger.internal.Factory;

import javax.inject.Provider;

import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.api.VelbedexMediaService;

public final class DataModule_ProvideMediaServiceFactory implements Factory<VelbedexMediaService> {
    private final DataModule module;
    private final Provider<VelbedexApiClient> apiClientProvider;

    public DataModule_ProvideMediaServiceFactory(DataModule module,
            Provider<VelbedexApiClient> apiClientProvider) {
        assert module != null;
        this.module = module;
        assert apiClientProvider != null;
        this.apiClientProvider = apiClientProvider;
    }

    @Override
    public VelbedexMediaService get() {
        // The client provider is read on each call, so with an unscoped client provider every
        // get() would build a fresh client first.
        VelbedexMediaService service = module.provideMediaService(apiClientProvider.get());
        if (service == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return service;
    }

    public static Factory<VelbedexMediaService> create(
            DataModule module, Provider<VelbedexApiClient> apiClientProvider) {
        return new DataModule_ProvideMediaServiceFactory(module, apiClientProvider);
    }
}
