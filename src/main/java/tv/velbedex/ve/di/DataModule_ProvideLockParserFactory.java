/*
 * Wraps DataModule.provideLockParser as a Provider that calls the module on every get() and throws
 * NullPointerException on a null result; one shared parser comes from the ScopedProvider the
 * component adds.
 */
package tv.velbedex.ve.di;

import dagger.internal.Factory;

import tv.velbedex.api.LockParser;

public final class DataModule_ProvideLockParserFactory implements Factory<LockParser> {
    private final DataModule module;

    public DataModule_ProvideLockParserFactory(DataModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public LockParser get() {
        LockParser parser = module.provideLockParser();
        // A null parser becomes an immediate error instead of being passed on to PropertyStore.
        if (parser == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return parser;
    }

    public static Factory<LockParser> create(DataModule module) {
        return new DataModule_ProvideLockParserFactory(module);
    }
}
