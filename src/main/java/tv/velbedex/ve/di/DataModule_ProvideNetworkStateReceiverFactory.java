/*
 * Exposes DataModule.provideNetworkStateReceiver as a Provider of NetworkStateChecker; each get()
 * calls the module, which constructs a new checker, and a null result is rejected with a
 * NullPointerException. The component wraps this factory in a ScopedProvider so callers share the
 * first checker.
 */
package tv.velbedex.ve.di;

import dagger.internal.Factory;

import tv.velbedex.ve.common.NetworkStateChecker;

public final class DataModule_ProvideNetworkStateReceiverFactory
        implements Factory<NetworkStateChecker> {

    private final DataModule module;

    public DataModule_ProvideNetworkStateReceiverFactory(DataModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public NetworkStateChecker get() {
        NetworkStateChecker checker = module.provideNetworkStateReceiver();
        if (checker == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return checker;
    }

    public static Factory<NetworkStateChecker> create(DataModule module) {
        return new DataModule_ProvideNetworkStateReceiverFactory(module);
    }
}
