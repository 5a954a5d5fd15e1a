/*
 * Exposes DataModule.provideVelbedexRemoteClient as a Provider whose get() creates a new
 * VelbedexRemoteClient per call and throws NullPointerException on null. The single instance
 * shared by the property store and getVelbedexRemoteClient comes from the ScopedProvider the
 * component wraps around this factory.
 */
package tv.velbedex.ve.di;

import dagger.internal.Factory;

import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;

public final class DataModule_ProvideVelbedexRemoteClientFactory
        implements Factory<VelbedexRemoteClient> {

    private final DataModule module;

    public DataModule_ProvideVelbedexRemoteClientFactory(DataModule module) {
        // Checked only when assertions are enabled.
        assert module != null;
        this.module = module;
    }

    @Override
    public VelbedexRemoteClient get() {
        VelbedexRemoteClient client = module.provideVelbedexRemoteClient();
        if (client == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return client;
    }

    public static Factory<VelbedexRemoteClient> create(
            DataModule module) {
        return new DataModule_ProvideVelbedexRemoteClientFactory(module);
    }
}
