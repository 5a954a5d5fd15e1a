/*
 * Dagger factory that builds an ActivityDispatchTable from the context provider. Each get() call
 * constructs a new instance and asks the provider for the context at that time.
 */
package tv.velbedex.velbedex;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActivityDispatchTable_Factory
    implements Factory<ActivityDispatchTable> {

  @SuppressWarnings("rawtypes")
private final Provider<Context> contextProvider;

  public ActivityDispatchTable_Factory(@SuppressWarnings("rawtypes")
  Provider<Context> contextProvider) {
    // Checked only when Java assertions are enabled; otherwise a null provider fails later, in
    // get().
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final ActivityDispatchTable get() {
    return new ActivityDispatchTable(contextProvider.get());
  }

  public static Factory<ActivityDispatchTable> create(@SuppressWarnings("rawtypes")
                                                      Provider<Context> contextProvider) {
    return new ActivityDispatchTable_Factory(contextProvider);
  }
}
