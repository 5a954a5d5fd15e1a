/*
 * Dagger Factory for GA. Each get() first asks contextProvider for a Context, then passes it to
 * the module's provideGoogleAnalytics(), and throws NullPointerException if that returns null.
 */
package tv.velbedex.velbedex;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tv.velbedex.replicant.analytics.GA;

/**
 * This is the provider for {@link GA}
 *
 */
public final class VelbedexAppModule_ProvideGoogleAnalyticsFactory implements Factory<GA> {
  private final VelbedexAppModule module;
  /**
   * Resolved lazily inside get(), so a Context is fetched once per GA request rather than once at
   * construction.
   */
  private final Provider<Context> contextProvider;

  public VelbedexAppModule_ProvideGoogleAnalyticsFactory(
      VelbedexAppModule module,
      Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public final GA get() {
    GA provided = module.provideGoogleAnalytics(contextProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<GA> create(
      VelbedexAppModule module,
      Provider<Context> contextProvider) {
    return new VelbedexAppModule_ProvideGoogleAnalyticsFactory(module, contextProvider);
  }
}
