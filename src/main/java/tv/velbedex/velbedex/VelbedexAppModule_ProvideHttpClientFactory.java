/*
 * Generated Dagger factory for HttpClient. Every get() returns a new AsyncOkHttpClient from
 * provideHttpClient, and since the binding is unscoped each injection point receives its own
 * client.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import tv.velbedex.library.player.impl.http.HttpClient;

public final class VelbedexAppModule_ProvideHttpClientFactory implements Factory<HttpClient> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideHttpClientFactory(VelbedexAppModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public HttpClient get() {  
    // A null from the module method becomes a NullPointerException here; the proxy below skips
    // this check.
    return Preconditions.checkNotNull(
        module.provideHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HttpClient> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideHttpClientFactory(module);
  }

  /** Proxies {@link VelbedexAppModule#provideHttpClient()}.*/
  public static HttpClient proxyProvideHttpClient(VelbedexAppModule module) {
    return module.provideHttpClient();
  }
}
