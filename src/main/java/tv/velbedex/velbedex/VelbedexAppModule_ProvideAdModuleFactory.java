/*
 * Generated Dagger factory for AdModule. get() fetches a Context and a GA from their providers, in
 * that order, and forwards them to provideAdModule. That method builds a new AdModule with its
 * failure callback on every call. A null result raises NullPointerException; proxyProvideAdModule
 * calls the module without that check.
 */
package tv.velbedex.velbedex;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import tv.velbedex.analytics.GA;

import velbedex.ad.api.AdModule;

public final class VelbedexAppModule_ProvideAdModuleFactory implements Factory<AdModule> {
  private final VelbedexAppModule module;
  private final Provider<Context> contextProvider;
  private final Provider<GA> analyticsProvider;

  public VelbedexAppModule_ProvideAdModuleFactory(VelbedexAppModule module, Provider<Context> contextProvider, Provider<GA> analyticsProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public AdModule get() {  
    // The GA obtained here is the one the failure callback captures, so it stays in use for the
    // whole life of the returned AdModule.
    return Preconditions.checkNotNull(
        module.provideAdModule(contextProvider.get(), analyticsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AdModule> create(VelbedexAppModule module, Provider<Context> contextProvider, Provider<GA> analyticsProvider) {
    return new VelbedexAppModule_ProvideAdModuleFactory(module, contextProvider, analyticsProvider);
  }

  /** Proxies {@link VelbedexAppModule#provideAdModule(Context, GA)}.*/
  public static AdModule proxyProvideAdModule(VelbedexAppModule module, Context context, GA analytics) {
    return module.provideAdModule(context, analytics);
  }
}
