/*
 * Generated Dagger factory for NetworkChecker. get() reads a Context from contextProvider and
 * passes it to provideNetworkChecker. That method looks up the ConnectivityManager and wraps it in
 * an AndroidNetworkChecker. A null result throws NullPointerException.
 */
package tv.velbedex.velbedex;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import tv.velbedex.utils.NetworkChecker;

public final class VelbedexAppModule_ProvideNetworkCheckerFactory implements Factory<NetworkChecker> {
  private final VelbedexAppModule module;
  private final Provider<Context> contextProvider;

  public VelbedexAppModule_ProvideNetworkCheckerFactory(VelbedexAppModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public NetworkChecker get() {  
    // The module's Context binding returns the application object, so the ConnectivityManager
    // lookup goes through the application rather than through an activity.
    return Preconditions.checkNotNull(
        module.provideNetworkChecker(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NetworkChecker> create(VelbedexAppModule module, Provider<Context> contextProvider) {
    return new VelbedexAppModule_ProvideNetworkCheckerFactory(module, contextProvider);
  }

  /** Proxies {@link VelbedexAppModule#provideNetworkChecker(Context)}.*/
  public static NetworkChecker proxyProvideNetworkChecker(VelbedexAppModule module, Context context) {
    return module.provideNetworkChecker(context);
  }
}
