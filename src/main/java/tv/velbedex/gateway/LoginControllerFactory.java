/*
 * Builds a new LoginController from the remote client that the provider supplies. create wraps a
 * provider in such a factory, and get returns the same result as provideLoginController, typed as
 * Object.
 */
package tv.velbedex.gateway;

import dagger.internal.Factory;

import javax.inject.Provider;

import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;

public final class LoginControllerFactory implements Factory {

    private final Provider<VelbedexRemoteClient> provider;

    public LoginControllerFactory(final Provider<VelbedexRemoteClient> provider) {
        // This null check is an assert, so it runs only when assertions are enabled.
        assert provider != null;
        this.provider = provider;
    }

    /**
     * Each call builds a fresh controller and asks the provider for a client again.
     */
    public final LoginController provideLoginController() {
        final LoginController provideLoginController = new LoginController(
                provider.get()
        );
        return provideLoginController;
    }

    @Override
    public final Object get() {
        return provideLoginController();
    }

    public static Factory<LoginController> create(final Provider<VelbedexRemoteClient> provider) {
        return new LoginControllerFactory(provider);
    }
}
