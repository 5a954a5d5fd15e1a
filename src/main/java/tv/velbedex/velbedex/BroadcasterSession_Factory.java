/*
 * Dagger factory for BroadcasterSession. get() takes the context, login settings and property
 * store from their providers, calls the constructor, then runs the members injector on the new
 * object. Each call yields a new session.
 */
package tv.velbedex.velbedex;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

import tv.velbedex.loginmodule.LoginSettings;
import tv.velbedex.objects.data.property.PropertyStore;

public final class BroadcasterSession_Factory implements Factory<BroadcasterSession> {
  /**
   * Fills the session's injected members only after construction, so the constructor cannot use
   * them.
   */
  private final MembersInjector<BroadcasterSession> broadcasterSessionMembersInjector;

  @SuppressWarnings("rawtypes")
private final Provider<Context> contextProvider;

  private final Provider<LoginSettings> sessionDataProvider;

  private final Provider<PropertyStore> propertyStoreProvider;

  public BroadcasterSession_Factory(
      MembersInjector<BroadcasterSession> broadcasterSessionMembersInjector,
      @SuppressWarnings("rawtypes")
      Provider<Context> contextProvider,
      Provider<LoginSettings> sessionDataProvider,
      Provider<PropertyStore> propertyStoreProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null provider surfaces
    // as a NullPointerException in get().
    assert broadcasterSessionMembersInjector != null;
    this.broadcasterSessionMembersInjector = broadcasterSessionMembersInjector;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert sessionDataProvider != null;
    this.sessionDataProvider = sessionDataProvider;
    assert propertyStoreProvider != null;
    this.propertyStoreProvider = propertyStoreProvider;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final BroadcasterSession get() {
    // injectMembers hands back the same session it was given, now with its members set. The
    // constructor arguments must stay in the order context, LoginSettings, PropertyStore to match
    // BroadcasterSession.
    return MembersInjectors.injectMembers(
        broadcasterSessionMembersInjector,
        new BroadcasterSession(
            contextProvider.get(), sessionDataProvider.get(), propertyStoreProvider.get()));
  }

  public static Factory<BroadcasterSession> create(
      MembersInjector<BroadcasterSession> broadcasterSessionMembersInjector,
      @SuppressWarnings("rawtypes")
      Provider<Context> contextProvider,
      Provider<LoginSettings> sessionDataProvider,
      Provider<PropertyStore> propertyStoreProvider) {
    return new BroadcasterSession_Factory(
        broadcasterSessionMembersInjector, contextProvider, sessionDataProvider, propertyStoreProvider);
  }
}
