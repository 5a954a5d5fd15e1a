/*
 * Generated Dagger factory for ScheduledExecutorService. get() returns whatever
 * provideScheduledExecutorService creates and rejects null with a NullPointerException.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

public final class VelbedexAppModule_ProvideScheduledExecutorServiceFactory implements Factory<ScheduledExecutorService> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideScheduledExecutorServiceFactory(VelbedexAppModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public ScheduledExecutorService get() {  
    // That module method is unscoped, so every get() starts a separate scheduler with a core size
    // of one and daemon threads. Tasks on different consumers' schedulers therefore do not queue
    // behind each other.
    return Preconditions.checkNotNull(
        module.provideScheduledExecutorService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ScheduledExecutorService> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideScheduledExecutorServiceFactory(module);
  }

  /** Proxies {@link VelbedexAppModule#provideScheduledExecutorService()}.*/
  public static ScheduledExecutorService proxyProvideScheduledExecutorService(VelbedexAppModule module) {
    return module.provideScheduledExecutorService();
  }
}
