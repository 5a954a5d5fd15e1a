/*
 * Gives the dependency graph the Application from VelbedexAppModule.provideApplication as a
 * Factory. Each get asks the module again and throws, with the message shown, if the module
 * returns null.
 */
package tv.velbedex.velbedex;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VelbedexAppModule_ProvideApplicationFactory implements Factory<Application> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideApplicationFactory(VelbedexAppModule module) {
    // The assert takes effect only when assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public Application get() {
    return Preconditions.checkNotNull(
        module.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Application> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideApplicationFactory(module);
  }

  /** Proxies {@link VelbedexAppModule#provideApplication()}.*/
  public static Application proxyProvideApplication(VelbedexAppModule module) {
    return module.provideApplication();
  }
}
