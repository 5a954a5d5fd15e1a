/*
 * Dagger members injector that fills a VelbedexApp's activity dispatch table, session, event bus
 * and GA fields, each from its own Provider. The static create() factory and the constructor take
 * the four providers in the same order. injectMembers() then calls one static inject method per
 * field, in declaration order. Each inject call asks its provider for a value at that moment, so
 * whether instances are shared is decided by how each provider is scoped.
 */
package tv.velbedex.velbedex;

import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

import tv.velbedex.analytics.GA;

/**
 * Fills the four injected fields of VelbedexApp from their providers. The injector keeps no state
 * besides the providers.
 */
public final class VelbedexApp_MembersInjector implements MembersInjector<VelbedexApp> {
  private final Provider<ActivityDispatchTable> activityDispatchTableProvider;
  private final Provider<BroadcasterSession> sessionProvider;
  private final Provider<Bus> busProvider;
  private final Provider<GA> gaProvider;

  public VelbedexApp_MembersInjector(
      Provider<ActivityDispatchTable> activityDispatchTableProvider,
      Provider<BroadcasterSession> sessionProvider,
      Provider<Bus> busProvider,
      Provider<GA> gaProvider) {  
    // These null checks are asserts, so they run only when Java assertions are enabled. Otherwise
    // a null provider shows up later as a NullPointerException inside the matching inject method.
    assert activityDispatchTableProvider != null;
    this.activityDispatchTableProvider = activityDispatchTableProvider;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
    assert gaProvider != null;
    this.gaProvider = gaProvider;
  }

  public static MembersInjector<VelbedexApp> create(
      Provider<ActivityDispatchTable> activityDispatchTableProvider,
      Provider<BroadcasterSession> sessionProvider,
      Provider<Bus> busProvider,
      Provider<GA> gaProvider) {  
    return new VelbedexApp_MembersInjector(activityDispatchTableProvider, sessionProvider, busProvider, gaProvider);
  }

  @Override
  public final void injectMembers(VelbedexApp instance) {  
    // A null instance is rejected before any provider's get() is called, so no provider does any
    // work for it.
    if (instance == null) {  
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
  
    injectActivityDispatchTable(instance, activityDispatchTableProvider);
    injectSession(instance, sessionProvider);
    injectBus(instance, busProvider);
    injectGa(instance, gaProvider);
  }

  /**
   * The static per-field methods let other code inject one field without building an injector.
   * They assign the fields directly, so those fields must be visible from this package.
   */
  public static void injectActivityDispatchTable(VelbedexApp instance, Provider<ActivityDispatchTable> activityDispatchTableProvider) {
    instance.activityDispatchTable = activityDispatchTableProvider.get();
  }

  public static void injectSession(VelbedexApp instance, Provider<BroadcasterSession> sessionProvider) {
    instance.session = sessionProvider.get();
  }

  public static void injectBus(VelbedexApp instance, Provider<Bus> busProvider) {
    instance.bus = busProvider.get();
  }

  public static void injectGa(VelbedexApp instance, Provider<GA> gaProvider) {
    instance.ga = gaProvider.get();
  }
}
