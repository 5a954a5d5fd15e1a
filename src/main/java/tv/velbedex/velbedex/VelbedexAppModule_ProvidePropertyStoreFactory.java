/*
 * Dagger Factory that returns the module's providePropertyStore() result on each get(), throwing
 * NullPointerException instead of returning null.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;

import tv.velbedex.ve.objects.data.property.PropertyStore;

/**
 * This is the provider for {@link PropertyStore}
 *
 */
public final class VelbedexAppModule_ProvidePropertyStoreFactory implements Factory<PropertyStore> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvidePropertyStoreFactory(VelbedexAppModule module) {
    // Asserts run only with assertions enabled, so a null module may instead surface as a
    // NullPointerException in get().
    assert module != null;
    this.module = module;
  }

  @Override
  public final PropertyStore get() {
    PropertyStore provided = module.providePropertyStore();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<PropertyStore> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvidePropertyStoreFactory(module);
  }
}
