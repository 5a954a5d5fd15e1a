/*
 * Dagger Factory that supplies a LoginController by calling the module's loginController() on
 * every get(). A null result is rejected with a NullPointerException.
 */
package tv.velbedex.velbedex;

import dagger.internal.Factory;

import tv.velbedex.gateway.LoginController;

/**
 * This is the provider for {@link LoginController}
 *
 */
public final class VelbedexAppModule_LoginControllerFactory implements Factory<LoginController> {
  private final VelbedexAppModule module;

  public VelbedexAppModule_LoginControllerFactory(VelbedexAppModule module) {
    // This check runs only when JVM assertions are enabled. Otherwise a null module fails later,
    // at the first get().
    assert module != null;
    this.module = module;
  }

  @Override
  public final LoginController get() {
    LoginController provided = module.loginController();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<LoginController> create(VelbedexAppModule module) {
    return new VelbedexAppModule_LoginControllerFactory(module);
  }
}
