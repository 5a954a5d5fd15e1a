/*
 * Gives the dependency graph the event Bus from VelbedexAppModule.provideBus. Each get asks the
 * module again, and a null result throws with the message shown.
 */
package tv.velbedex.velbedex;

import com.squareup.otto.Bus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VelbedexAppModule_ProvideBusFactory implements Factory<Bus> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideBusFactory(VelbedexAppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Bus get() {
    return Preconditions.checkNotNull(
        module.provideBus(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Bus> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideBusFactory(module);
  }

  /** Proxies {@link VelbedexAppModule#provideBus()}.*/
  public static Bus proxyProvideBus(VelbedexAppModule module) {
    return module.provideBus();
  }
}
