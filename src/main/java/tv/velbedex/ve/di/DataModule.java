/*
 * Supplies the data layer's base objects from one Application: the context itself, an API client
 * with the API and media services taken from it, a remote client, a lock parser, a network state
 * checker and a tag manager loader. Methods with parameters receive them from other providers in
 * the graph, so the services are derived from whichever client the graph holds. Every provider
 * except provideContext carries @Singleton.
 */
package tv.velbedex.ve.di;

import android.app.Application;
import android.content.Context;

import dagger.Provides;

import javax.inject.Singleton;

import quince.Preconditions;

import tv.velbedex.api.LockParser;
import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.VelbedexMediaService;
import tv.velbedex.ve.R;
import tv.velbedex.ve.VelbedexMobileApiClient;
import tv.velbedex.ve.common.NetworkStateChecker;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.tagmanager.TagManagerLoader;

@dagger.Module
public class DataModule {
    private final Application application;

    public DataModule(Application application) {
        // The stored application is the Context handed out by provideContext and, through the
        // graph, to the tag manager loader.
        this.application = Preconditions.checkNotNull(application);
    }

    /**
     * Not scoped, yet every call returns the same object, since it just returns the final field.
     */
    @Provides Context provideContext() {
        return application;
    }

    @Provides
    @Singleton
    VelbedexApiClient provideVelbedexApiClient() {
        return new VelbedexMobileApiClient();
    }

    @Provides
    @Singleton
    VelbedexApiService provideApiService(VelbedexApiClient apiClient) {
        // Asks the given client for its service instead of constructing one; in the component that
        // client is the scoped one, so the service is tied to that client instance.
        return apiClient.getVelbedexApiService();
    }

    @Provides
    @Singleton
    VelbedexMediaService provideMediaService(VelbedexApiClient apiClient) {
        return apiClient.getVelbedexMediaService();
    }

    @Provides
    @Singleton
    VelbedexRemoteClient provideVelbedexRemoteClient() {
        return new VelbedexRemoteClient();
    }

    @Provides
    @Singleton
    LockParser provideLockParser() {
        return new LockParser();
    }

    @Provides
    @Singleton
    NetworkStateChecker provideNetworkStateReceiver() {
        return new NetworkStateChecker();
    }

    @Provides
    @Singleton
    TagManagerLoader provideTagManager(Context application) {
        // The context arrives through the graph, while the id string and raw resource are fixed
        // here, so changing either means editing this method.
        return new TagManagerLoader(application, "GTM-XXXXXXX", R.raw.ve_gtm_kchpw2_v10);
    }
}
