/*
 * Adapts DataModule.provideTagManager to a Provider: get() reads the context from the given
 * provider, passes it to the module and throws NullPointerException if the loader comes back null.
 * Each call builds a new TagManagerLoader, so only the ScopedProvider around it in the component
 * keeps a single loader.
 */
package tv.velbedex.ve.di;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tv.velbedex.ve.tagmanager.TagManagerLoader;

public final class DataModule_ProvideTagManagerFactory implements Factory<TagManagerLoader> {
    private final DataModule module;
    private final Provider<Context> contextProvider;

    public DataModule_ProvideTagManagerFactory(DataModule module,
            Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public TagManagerLoader get() {
        // The context is fetched on each call instead of stored, so the loader gets whatever the
        // context provider returns at that moment.
        TagManagerLoader loader = module.provideTagManager(contextProvider.get());
        if (loader == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return loader;
    }

    public static Factory<TagManagerLoader> create(
            DataModule module, Provider<Context> contextProvider) {
        return new DataModule_ProvideTagManagerFactory(module, contextProvider);
    }
}
