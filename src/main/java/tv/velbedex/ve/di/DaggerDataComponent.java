/*
 * Builds and holds the data layer's object graph. The builder takes one DataModule, initialize
 * wires a Provider for each dependency, and each accessor simply calls get() on its provider.
 * Every provider except the context one is wrapped in ScopedProvider, which creates its instance
 * on the first get() and returns that same instance afterwards. Providers that need other objects
 * are handed the provider fields already assigned, so initialize must set a dependency before
 * anything built from it. No service object is created until an accessor or a dependent provider
 * first asks for it.
 */
package tv.velbedex.ve.di;

import android.content.Context;

import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

import tv.velbedex.android.hector.ImageLoader;
import tv.velbedex.android.hector.ImageLoader_Factory;
import tv.velbedex.api.LockParser;
import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.list.api.CombinedListApi;
import tv.velbedex.list.api.CombinedListApi_Factory;
import tv.velbedex.ve.ad.AdTagPropertyFactory;
import tv.velbedex.ve.ad.AdTagPropertyFactory_Factory;
import tv.velbedex.ve.analytics.GA;
import tv.velbedex.ve.analytics.GA_Factory;
import tv.velbedex.ve.chat.ChatProvider;
import tv.velbedex.ve.chat.ChatProvider_Factory;
import tv.velbedex.ve.common.NetworkStateChecker;
import tv.velbedex.ve.objects.data.property.PropertyStore;
import tv.velbedex.ve.objects.data.property.PropertyStore_Factory;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.AdFreeState;
import tv.velbedex.ve.remoteservice.data.AdFreeState_Factory;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.LoginState_Factory;
import tv.velbedex.ve.socialstream.SocialStreamProvider;
import tv.velbedex.ve.socialstream.SocialStreamProvider_Factory;
import tv.velbedex.ve.tagmanager.TagManagerLoader;

public final class DaggerDataComponent implements DataComponent {

    private Provider<Context> provideContextProvider;
    private Provider<VelbedexApiClient> provideVelbedexApiClientProvider;
    private Provider<VelbedexApiService> provideApiServiceProvider;
    private Provider<VelbedexRemoteClient> provideVelbedexRemoteClientProvider;
    private Provider<LockParser> provideLockParserProvider;
    /**
     * Depends on the context, API service, remote client and lock parser providers, so its first
     * get() may also create those singletons.
     */
    private Provider<PropertyStore> propertyStoreProvider;
    private Provider<CombinedListApi> combinedListApiProvider;
    private Provider<ChatProvider> chatProvider;
    private Provider<SocialStreamProvider> socialStreamProvider;
    private Provider<GA> gAProvider;
    private Provider<NetworkStateChecker> provideNetworkStateReceiverProvider;
    private Provider<AdFreeState> adFreeStateProvider;
    private Provider<LoginState> loginStateProvider;
    private Provider<ImageLoader> imageLoaderProvider;
    private Provider<AdTagPropertyFactory> adTagPropertyFactoryProvider;
    private Provider<TagManagerLoader> provideTagManagerProvider;

    /**
     * Only reached from Builder.build, which passes itself after checking that the module is set.
     */
    private DaggerDataComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters between a provider and those built from it: context before the ad tag factory,
     * analytics and tag manager; API client before the list API and API service; API service,
     * remote client and lock parser before the property store. Moving a dependent line above its
     * dependency would pass a null field into create.
     */
    private void initialize(final Builder builder) {
        this.adFreeStateProvider = ScopedProvider.create(AdFreeState_Factory.create());
        this.provideContextProvider = DataModule_ProvideContextFactory.create(builder.dataModule);
        this.adTagPropertyFactoryProvider =
                ScopedProvider.create(AdTagPropertyFactory_Factory.create(provideContextProvider));
        this.chatProvider = ScopedProvider.create(ChatProvider_Factory.create());
        this.gAProvider = ScopedProvider.create(GA_Factory.create(provideContextProvider));
        this.imageLoaderProvider = ScopedProvider.create(ImageLoader_Factory.create());
        this.provideVelbedexApiClientProvider =
                ScopedProvider.create(DataModule_ProvideVelbedexApiClientFactory.create(builder.dataModule));
        // The no-op members injector injects nothing into the created list API's fields or
        // methods, so the scoped API client passed alongside it is its only supplied dependency.
        this.combinedListApiProvider =
                ScopedProvider.create(CombinedListApi_Factory.create(MembersInjectors.noOp(), provideVelbedexApiClientProvider));
        this.loginStateProvider = ScopedProvider.create(LoginState_Factory.create());
        this.provideNetworkStateReceiverProvider =
                ScopedProvider.create(DataModule_ProvideNetworkStateReceiverFactory.create(builder.dataModule));
        // Shares the scoped API client provider, so the service comes from the same client
        // instance that getVelbedexApiClient returns.
        this.provideApiServiceProvider =
                ScopedProvider.create(
                        DataModule_ProvideApiServiceFactory.create(builder.dataModule, provideVelbedexApiClientProvider));
        this.provideVelbedexRemoteClientProvider =
                ScopedProvider.create(DataModule_ProvideVelbedexRemoteClientFactory.create(builder.dataModule));
        this.provideLockParserProvider = ScopedProvider.create(DataModule_ProvideLockParserFactory.create(builder.dataModule));
        // Receives the same scoped remote client as getVelbedexRemoteClient, so the property store
        // and direct callers see one instance.
        this.propertyStoreProvider =
                ScopedProvider.create(PropertyStore_Factory.create(
                        provideContextProvider,
                        provideApiServiceProvider,
                        provideVelbedexRemoteClientProvider,
                        provideLockParserProvider));
        this.socialStreamProvider = ScopedProvider.create(SocialStreamProvider_Factory.create());
        this.provideTagManagerProvider =
                ScopedProvider.create(DataModule_ProvideTagManagerFactory.create(builder.dataModule, provideContextProvider));
    }

    /**
     * Like every accessor below, this returns the cached instance from its scoped provider, so
     * repeated calls give the same object; the first call may also build the dependencies it
     * needs.
     */
    @Override
    public AdFreeState adFreeState() {
        return adFreeStateProvider.get();
    }

    @Override
    public AdTagPropertyFactory adTagPropertyFactory() {
        return adTagPropertyFactoryProvider.get();
    }

    @Override
    public ChatProvider chat() {
        return chatProvider.get();
    }

    @Override
    public GA analytics() {
        return gAProvider.get();
    }

    @Override
    public ImageLoader getImageLoader() {
        return imageLoaderProvider.get();
    }

    @Override
    public CombinedListApi listApi() {
        return combinedListApiProvider.get();
    }

    @Override
    public LoginState loginState() {
        return loginStateProvider.get();
    }

    @Override
    public NetworkStateChecker getNetworkStateReceiver() {
        return provideNetworkStateReceiverProvider.get();
    }

    @Override
    public PropertyStore propertyStore() {
        return propertyStoreProvider.get();
    }

    @Override
    public SocialStreamProvider socialStream() {
        return socialStreamProvider.get();
    }

    @Override
    public TagManagerLoader tagManager() {
        return provideTagManagerProvider.get();
    }

    @Override
    public VelbedexRemoteClient getVelbedexRemoteClient() {
        return provideVelbedexRemoteClientProvider.get();
    }

    @Override
    public VelbedexApiClient getVelbedexApiClient() {
        return provideVelbedexApiClientProvider.get();
    }

    /**
     * Holds the single required module; build fails fast if it was never supplied.
     */
    public static final class Builder {
        private DataModule dataModule;

        private Builder() {
        }

        public DataComponent build() {
            // A missing module is reported here rather than as a null inside a factory later.
            if (dataModule == null) {
                throw new IllegalStateException("dataModule must be set");
            }
            return new DaggerDataComponent(this);
        }

        public Builder dataModule(DataModule dataModule) {
            // A null module is rejected at once and never stored; calling this twice keeps the
            // last module given.
            if (dataModule == null) {
                throw new NullPointerException("dataModule");
            }
            this.dataModule = dataModule;
            return this;
        }
    }
}
