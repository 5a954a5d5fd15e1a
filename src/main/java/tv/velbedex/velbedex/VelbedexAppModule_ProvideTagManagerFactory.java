/*
 * Dagger Factory supplying a TagManagerLoader from the module's provideTagManager(). get() adds no
 * caching, so any reuse of one instance depends on the module.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;

import tv.velbedex.ve.tagmanager.TagManagerLoader;

/**
 * This is the provider for {@link TagManagerLoader}
 *
 */
public final class VelbedexAppModule_ProvideTagManagerFactory implements Factory<TagManagerLoader> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_ProvideTagManagerFactory(VelbedexAppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public final TagManagerLoader get() {
    TagManagerLoader provided = module.provideTagManager();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static equivalent of the constructor, returning the instance typed as
   * Factory<TagManagerLoader>.
   */
  public static Factory<TagManagerLoader> create(VelbedexAppModule module) {
    return new VelbedexAppModule_ProvideTagManagerFactory(module);
  }
}
