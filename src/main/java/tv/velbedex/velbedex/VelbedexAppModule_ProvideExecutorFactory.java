/*
 * Gives the dependency graph an Executor built by VelbedexAppModule.provideExecutor from an
 * ExecutorService that another provider supplies. The factory keeps both the module and that
 * provider, and a null executor from the module throws with the message shown.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class VelbedexAppModule_ProvideExecutorFactory implements Factory<Executor> {
  private final VelbedexAppModule module;
  private final Provider<ExecutorService> executorServiceProvider;

  public VelbedexAppModule_ProvideExecutorFactory(VelbedexAppModule module, Provider<ExecutorService> executorServiceProvider) {
    assert module != null;
    this.module = module;
    assert executorServiceProvider != null;
    this.executorServiceProvider = executorServiceProvider;
  }

  @Override
  public Executor get() {
    // The service provider is asked on every get, so whether each executor gets a fresh service
    // depends on how that provider is scoped.
    return Preconditions.checkNotNull(
        module.provideExecutor(executorServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Executor> create(VelbedexAppModule module, Provider<ExecutorService> executorServiceProvider) {
    return new VelbedexAppModule_ProvideExecutorFactory(module, executorServiceProvider);
  }

  /** Proxies {@link VelbedexAppModule#provideExecutor(ExecutorService)}.*/
  public static Executor proxyProvideExecutor(VelbedexAppModule module, ExecutorService executorService) {
    return module.provideExecutor(executorService);
  }
}
