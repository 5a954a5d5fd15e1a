/*
 * Generated Dagger factory for LockParser. get() calls provideLockParser, which constructs a new
 * parser, and throws NullPointerException on a null result.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import tv.velbedex.api.LockParser;

public final class VelbedexAppModule_ProvideLockParserFactory implements Factory<LockParser> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideLockParserFactory(VelbedexAppModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public LockParser get() {  
    // Each call builds another parser, so a single shared instance relies on the @Singleton scope
    // of the module method.
    return Preconditions.checkNotNull(
        module.provideLockParser(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LockParser> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideLockParserFactory(module);
  }

  /** Proxies {@link VelbedexAppModule#provideLockParser()}.*/
  public static LockParser proxyProvideLockParser(VelbedexAppModule module) {
    return module.provideLockParser();
  }
}
