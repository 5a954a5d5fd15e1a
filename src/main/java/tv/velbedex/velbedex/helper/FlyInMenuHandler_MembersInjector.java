/*
 * Fills the bus field of a FlyInMenuHandler from a Provider, asking the provider for a Bus on each
 * injection. injectMembers rejects a null instance with a NullPointerException, while the static
 * injectBus makes the same assignment without that check.
 */
package tv.velbedex.velbedex.helper;

import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FlyInMenuHandler_MembersInjector implements MembersInjector<FlyInMenuHandler> {
  public FlyInMenuHandler_MembersInjector(Provider<Bus> busProvider) {  
    // This check runs only when Java assertions are enabled.
    assert busProvider != null;
    this.busProvider = busProvider;
  }

  public static MembersInjector<FlyInMenuHandler> create(Provider<Bus> busProvider) {  
      return new FlyInMenuHandler_MembersInjector(busProvider);
  }

  @Override
  public final void injectMembers(FlyInMenuHandler instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    ((FlyInMenuHandler) instance).bus = busProvider.get();
  }

  public static void injectBus(FlyInMenuHandler instance, Provider<Bus> busProvider) {
    ((FlyInMenuHandler) instance).bus = busProvider.get();
  }

  private final Provider<Bus> busProvider;
}
