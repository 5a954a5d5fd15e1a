/*
 * Generated Dagger factory for the shared ExecutorService. get() calls provideExecutorService,
 * which creates a new cached daemon pool each time, and rejects a null result.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

public final class VelbedexAppModule_ProvideExecutorServiceFactory implements Factory<ExecutorService> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideExecutorServiceFactory(VelbedexAppModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public ExecutorService get() {  
    // Calling get() repeatedly would create separate pools; the @Singleton scope on the module
    // method keeps it to one per component.
    return Preconditions.checkNotNull(
        module.provideExecutorService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ExecutorService> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideExecutorServiceFactory(module);
  }

  /** Proxies {@link VelbedexAppModule#provideExecutorService()}.*/
  public static ExecutorService proxyProvideExecutorService(VelbedexAppModule module) {
    return module.provideExecutorService();
  }
}
