/*
 * Generated Dagger factory for the session UUID. get() calls provideSessionId and rejects null.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.UUID;

public final class VelbedexAppModule_ProvideSessionIdFactory implements Factory<UUID> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideSessionIdFactory(VelbedexAppModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public UUID get() {  
    // Every call here yields a new random UUID; only the @Singleton scope on the module method
    // keeps the session id the same across callers.
    return Preconditions.checkNotNull(
        module.provideSessionId(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UUID> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideSessionIdFactory(module);
  }

  /** Proxies {@link VelbedexAppModule#provideSessionId()}.*/
  public static UUID proxyProvideSessionId(VelbedexAppModule module) {
    return module.provideSessionId();
  }
}
