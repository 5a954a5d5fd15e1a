/*
 * Builds GA for injection: each get or createGA call constructs a new GA from the context the
 * provider returns at that moment.
 */
package tv.velbedex.analytics;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates GA instances from the injected context provider.
 */
public final class GAFactory implements Factory<GA> {

    private final Provider<Context> contextProvider;

    public GAFactory(Provider<Context> contextProvider) {
        // This check only runs when Java assertions are enabled.
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public GA get() {
        return createGA();
    }

    public GA createGA() {
        // The provider is queried again on every call.
        return new GA(contextProvider.get());
    }

    public static Factory<GA> create(Provider<Context> contextProvider) {
        return new GAFactory(contextProvider);
    }
}
