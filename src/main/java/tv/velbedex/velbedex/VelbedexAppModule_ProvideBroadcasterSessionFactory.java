/*
 * Generated Dagger factory for BroadcasterSession. get() draws the Application, LoginSettings and
 * PropertyStore from their providers and hands them to provideBroadcasterSession. That method
 * constructs the session and calls init() before returning it. A null result throws
 * NullPointerException with the message shown; proxyProvideBroadcasterSession makes the same call
 * without that check.
 */
package tv.velbedex.velbedex;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import tv.velbedex.loginmodule.LoginSettings;
import tv.velbedex.objects.data.property.PropertyStore;

public final class VelbedexAppModule_ProvideBroadcasterSessionFactory implements Factory<BroadcasterSession> {
  private final VelbedexAppModule module;
  private final Provider<Application> applicationProvider;
  /**
   * Supplies the LoginSettings passed on as the module's sessionData parameter.
   */
  private final Provider<LoginSettings> sessionDataProvider;
  private final Provider<PropertyStore> propertyStoreProvider;

  public VelbedexAppModule_ProvideBroadcasterSessionFactory(VelbedexAppModule module, Provider<Application> applicationProvider, Provider<LoginSettings> sessionDataProvider, Provider<PropertyStore> propertyStoreProvider) {  
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert sessionDataProvider != null;
    this.sessionDataProvider = sessionDataProvider;
    assert propertyStoreProvider != null;
    this.propertyStoreProvider = propertyStoreProvider;
  }

  @Override
  public BroadcasterSession get() {  
    // Each call builds and initializes a fresh session, so init() runs as often as get() is
    // called; the @Singleton scope on the module method limits this to once per component. The
    // providers are read in argument order, so the Application is obtained before LoginSettings
    // and PropertyStore.
    return Preconditions.checkNotNull(
        module.provideBroadcasterSession(applicationProvider.get(), sessionDataProvider.get(), propertyStoreProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BroadcasterSession> create(VelbedexAppModule module, Provider<Application> applicationProvider, Provider<LoginSettings> sessionDataProvider, Provider<PropertyStore> propertyStoreProvider) {
    return new VelbedexAppModule_ProvideBroadcasterSessionFactory(module, applicationProvider, sessionDataProvider, propertyStoreProvider);
  }

  /** Proxies {@link VelbedexAppModule#provideBroadcasterSession(Application, LoginSettings, PropertyStore)}.*/
  public static BroadcasterSession proxyProvideBroadcasterSession(VelbedexAppModule module, Application application, LoginSettings sessionData, PropertyStore propertyStore) {
    return module.provideBroadcasterSession(application, sessionData, propertyStore);
  }
}
