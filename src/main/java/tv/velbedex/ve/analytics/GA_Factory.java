/*
 * A Dagger factory that builds a new GA from the Context provider on every get() call, with no
 * caching; create is the static way to obtain one.
 */
package tv.velbedex.ve.analytics;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GA_Factory implements Factory<GA> {
  private final Provider<Context> contextProvider;

  public GA_Factory(Provider<Context> contextProvider) {
    // The check runs only when Java assertions are enabled.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public final GA get() {

    return new GA(contextProvider.get());
  }

  public static Factory<GA> create(Provider<Context> contextProvider) {
    return new GA_Factory(contextProvider);
  }
}
