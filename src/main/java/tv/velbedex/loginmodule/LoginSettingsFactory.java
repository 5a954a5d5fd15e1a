/*
 * Dagger factory that builds a new LoginSettings from the Context its provider returns on each get
 * call; this class caches no instance itself.
 */
package tv.velbedex.loginmodule;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginSettingsFactory implements Factory<LoginSettings> {
    private final Provider<Context> contextProvider;

    @Override
    public final LoginSettings get() {
        return createLoginSettings();
    }

    public LoginSettingsFactory(Provider<Context> contextProvider) {
        // The assert runs only when assertions are enabled; otherwise a null provider fails later,
        // on the first get.
        assert (contextProvider != null);
        this.contextProvider = contextProvider;
    }

    public final LoginSettings createLoginSettings() {
        return new LoginSettings(this.contextProvider.get());
    }

    public static Factory<LoginSettings> create(Provider<Context> contextProvider) {
        return new LoginSettingsFactory(contextProvider);
    }
}
