/*
 * Dagger factory that builds an ExposingRpinManager on each get() call, using whatever Context the
 * supplied provider returns at that moment. The static create method is the usual entry point for
 * wiring it into a component.
 */
package tv.velbedex.player.android.internal.player;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class ExposingRpinManager_Factory implements Factory<ExposingRpinManager> {
    private final Provider<Context> contextProvider;

    public ExposingRpinManager_Factory(Provider<Context> contextProvider) {
        // This null check runs only when JVM assertions are enabled; otherwise a null provider
        // fails later, at get().
        assert (contextProvider != null);
        this.contextProvider = contextProvider;
    }

    @Override
    public final ExposingRpinManager get() {
        return new ExposingRpinManager(this.contextProvider.get());
    }

    public static Factory<ExposingRpinManager> create(Provider<Context> contextProvider) {
        return new ExposingRpinManager_Factory(contextProvider);
    }
}
