/*
 * Supplies AdTagPropertyFactory instances through Dagger's Factory interface. Each get() call
 * builds a new AdTagPropertyFactory from whatever Context the injected provider returns at that
 * moment.
 */
package tv.velbedex.ve.ad;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdTagPropertyFactory_Factory implements Factory<AdTagPropertyFactory> {
  private final Provider<Context> contextProvider;

  public AdTagPropertyFactory_Factory(Provider<Context> contextProvider) {
    // Only a Java assert guards this, so the null check runs only when assertions are enabled.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public AdTagPropertyFactory get() {
    return new AdTagPropertyFactory(contextProvider.get());
  }

  public static Factory<AdTagPropertyFactory> create(Provider<Context> contextProvider) {
    return new AdTagPropertyFactory_Factory(contextProvider);
  }
}
