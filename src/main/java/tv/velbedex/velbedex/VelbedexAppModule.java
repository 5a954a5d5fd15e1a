/*
 * Supplies the application-level bindings for VelbedexAppComponent, all rooted in the VelbedexApp
 * passed to the constructor. That one object serves as both Application and Context, and
 * BroadcasterSession is built from it and initialized before anyone receives it. Methods marked
 * @Singleton run once per component and the result is shared. The unscoped ones run again for
 * every injection, so each consumer of HttpClient, VelbedexRemoteClient or
 * ScheduledExecutorService gets a fresh object. The API service is read from the singleton API
 * client.
 */
package tv.velbedex.velbedex;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import dagger.Module;
import dagger.Provides;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import quince.Function;
import quince.concurrent.ThreadFactoryBuilder;

import tv.velbedex.analytics.GA;
import tv.velbedex.api.LockParser;
import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.library.player.impl.http.HttpClient;
import tv.velbedex.library.player.impl.okhttp.AsyncOkHttpClient;
import tv.velbedex.loginmodule.LoginSettings;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.utils.AndroidNetworkChecker;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.ve.VelbedexMobileApiClient;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;

import velbedex.ad.api.AdModule;
import velbedex.ad.api.AdProvider;

@Module
public class VelbedexAppModule {

    private final VelbedexApp velbedexApp;

    public VelbedexAppModule(final VelbedexApp velbedexApp) {
        this.velbedexApp = velbedexApp;
    }

    @Provides @Singleton Application provideApplication() {
        return velbedexApp;
    }

    /**
     * Unscoped, yet always the same application object, so code that keeps this Context holds the
     * application rather than an activity.
     */
    @Provides Context provideContext() {
        return velbedexApp;
    }

    @Provides @Singleton BroadcasterSession provideBroadcasterSession(Application application, LoginSettings sessionData,
                                                                      PropertyStore propertyStore) {
        BroadcasterSession broadcasterSession = new BroadcasterSession(application, sessionData, propertyStore);
        // init() runs before the session is returned, so every consumer receives an initialized
        // session; the @Singleton scope limits this to one call per component.
        broadcasterSession.init();
        return broadcasterSession;
    }

    @Provides @Singleton Bus provideBus() {
        // ThreadEnforcer.ANY lets register, unregister and post be called from any thread; Otto
        // then delivers each event on the thread that posted it.
        return new Bus(ThreadEnforcer.ANY);
    }

    @Provides @Singleton ExecutorService provideExecutorService() {
        // Daemon threads do not keep the process alive; they are named VelbedexApp-default-0, -1
        // and so on. The cast below relies on newCachedThreadPool returning a ThreadPoolExecutor
        // and throws ClassCastException otherwise.
        ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("VelbedexApp-default-%d")
                .build());
        ((ThreadPoolExecutor)executorService).allowCoreThreadTimeOut(true);
        return executorService;
    }

    @Provides Executor provideExecutor(ExecutorService executorService) {
        return executorService;
    }

    /**
     * Unscoped: every injection creates its own ScheduledThreadPoolExecutor with a core size of
     * one and daemon threads, so tasks given to one scheduler run one at a time.
     */
    @Provides ScheduledExecutorService provideScheduledExecutorService() {
        return new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setDaemon(true)
                .setNameFormat("VelbedexApp-scheduled-%d")
                .build());
    }

    @Provides @Singleton ActivityDispatchTable provideActivityDispatchTable(ActivityDispatchTableSubClassForInject actualObject) {
        return actualObject;
    }

    @Provides HttpClient provideHttpClient() {
        return new AsyncOkHttpClient();
    }

    @Provides @Singleton NetworkChecker provideNetworkChecker(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return new AndroidNetworkChecker(connectivityManager);
    }

    @Provides @Singleton LockParser provideLockParser() {
        return new LockParser();
    }

    @Provides @Singleton VelbedexApiClient provideVelbedexApiClient() {
        return new VelbedexMobileApiClient();
    }

    /**
     * Unscoped: each injection gets a new client of the JSON gateway.
     */
    @Provides VelbedexRemoteClient provideRemoteClient() {
        return new VelbedexRemoteClient();
    }

    @Provides @Singleton VelbedexApiService provideApiService(VelbedexApiClient apiClient) {
        // Runs once because of @Singleton, so the shared service is whatever the singleton client
        // returns on this single call.
        return apiClient.getVelbedexApiService();
    }

    @Provides @Singleton AdModule provideAdModule(Context context, final GA analytics) {
        // Callback handed to AdModule with the provider whose ad failed; it always returns null,
        // which the Void result type permits.
        Function<AdProvider, Void> onAdFailedFunction = new Function<AdProvider, Void>() {
            @Nullable
            @Override
            public Void apply(AdProvider adProvider) {
                // Only AdapTv and MisaVo failures are reported. GoogleIma and any other provider
                // fall through to return null.
                if (adProvider == AdProvider.GoogleIma) {
                    // NOOP
                } else if (adProvider == AdProvider.AdapTv) {
                    // AdapTv failures are reported through trackExtensionClick; MisaVo failures,
                    // below, go through trackError.
                    analytics.trackExtensionClick();
                } else if (adProvider == AdProvider.MisaVo) {
                    analytics.trackError();
                }
                return null;
            }
        };
        return new AdModule(context, onAdFailedFunction);
    }

    @Provides @Singleton UUID provideSessionId() {
        // Generated once per component because of @Singleton; a newly built component gets a
        // different random value.
        return UUID.randomUUID();
    }

    public static class ActivityDispatchTableSubClassForInject extends ActivityDispatchTable {
        @Inject
        public ActivityDispatchTableSubClassForInject(Context context) {
            super(context);
        }
    }
}
