/*
 * Gives the dependency graph the Context from VelbedexAppModule.provideContext as a Factory. Each
 * get asks the module again and throws, with the message shown, if the module returns null.
 */
package tv.velbedex.velbedex;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VelbedexAppModule_ProvideContextFactory implements Factory<Context> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideContextFactory(VelbedexAppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNull(
        module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideContextFactory(module);
  }

  /** Proxies {@link VelbedexAppModule#provideContext()}.*/
  public static Context proxyProvideContext(VelbedexAppModule module) {
    return module.provideContext();
  }
}
