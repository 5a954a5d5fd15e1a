/*
 * Generated Dagger factory for the ActivityDispatchTable binding. get() pulls a subclass instance
 * from actualObjectProvider and passes it through provideActivityDispatchTable. A null result is
 * rejected with a NullPointerException carrying the message shown. The proxy method calls the
 * module directly and skips that check.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import tv.velbedex.velbedex.VelbedexAppModule.ActivityDispatchTableSubClassForInject;

public final class VelbedexAppModule_ProvideActivityDispatchTableFactory implements Factory<ActivityDispatchTable> {
  private final VelbedexAppModule module;
  private final Provider<ActivityDispatchTableSubClassForInject> actualObjectProvider;

  public VelbedexAppModule_ProvideActivityDispatchTableFactory(VelbedexAppModule module, Provider<ActivityDispatchTableSubClassForInject> actualObjectProvider) {  
    assert module != null;
    this.module = module;
    assert actualObjectProvider != null;
    this.actualObjectProvider = actualObjectProvider;
  }

  @Override
  public ActivityDispatchTable get() {  
    // No caching happens here: each get() asks actualObjectProvider again, so single-instance
    // behaviour depends on the @Singleton scope of the binding.
    return Preconditions.checkNotNull(
        module.provideActivityDispatchTable(actualObjectProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ActivityDispatchTable> create(VelbedexAppModule module, Provider<ActivityDispatchTableSubClassForInject> actualObjectProvider) {
    return new VelbedexAppModule_ProvideActivityDispatchTableFactory(module, actualObjectProvider);
  }

  /** Proxies {@link VelbedexAppModule#provideActivityDispatchTable(ActivityDispatchTableSubClassForInject)}.*/
  public static ActivityDispatchTable proxyProvideActivityDispatchTable(VelbedexAppModule module, ActivityDispatchTableSubClassForInject actualObject) {
    return module.provideActivityDispatchTable(actualObject);
  }
}
