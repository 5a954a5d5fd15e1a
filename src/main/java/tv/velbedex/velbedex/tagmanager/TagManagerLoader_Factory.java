/*
 * Supplies TagManagerLoader instances for dependency injection. Each get or newTagManagerLoader
 * call constructs a new loader, and every construction starts its own container load.
 */
package tv.velbedex.velbedex.tagmanager;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TagManagerLoader_Factory implements Factory<TagManagerLoader> {
  private final Provider<Context> contextProvider;

  public TagManagerLoader_Factory(Provider<Context> contextProvider) {  
    // A null provider is caught here only when assertions are enabled; otherwise get fails later.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public final TagManagerLoader get() {  
    return new TagManagerLoader(contextProvider.get());
  }

  public static Factory<TagManagerLoader> create(Provider<Context> contextProvider) {  
    return new TagManagerLoader_Factory(contextProvider);
  }

  public static TagManagerLoader newTagManagerLoader(Context context) {
    return new TagManagerLoader(context);
  }
}
