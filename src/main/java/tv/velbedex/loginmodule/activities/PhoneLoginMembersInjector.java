/*
 * Fills a PhoneLogin's dependencies. injectMembers and injectFields take one instance each from
 * the LoginController and GA providers and store them in the instance's loginController and
 * analytics fields. The constructor and create only keep the two providers, so every injection
 * call asks them again. The two static methods each set one field and, unlike injectFields, do no
 * null check on the instance.
 */
package tv.velbedex.loginmodule.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import tv.velbedex.gateway.LoginController;
import tv.velbedex.analytics.GA;

public final class PhoneLoginMembersInjector implements MembersInjector<PhoneLogin> {
  private final Provider<LoginController> loginControllerProvider;
  private final Provider<GA>               gaProvider;

  @Override
  public final void injectMembers(PhoneLogin instance) {
    injectFields(instance);
  }

  public PhoneLoginMembersInjector(
    Provider<LoginController> loginControllerProvider,
    Provider<GA> gaProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later at get().
    assert loginControllerProvider != null;
    this.loginControllerProvider = loginControllerProvider;
    assert gaProvider != null;
    this.gaProvider = gaProvider;
  }

  public static MembersInjector<PhoneLogin> create(
    Provider<LoginController> loginControllerProvider,
    Provider<GA> gaProvider) {
    return new PhoneLoginMembersInjector(
      loginControllerProvider, 
      gaProvider);
  }

  public final void injectFields(PhoneLogin instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.loginController = loginControllerProvider.get();

    instance.analytics = gaProvider.get();
  }

  public static void injectLoginController(PhoneLogin instance, Provider<LoginController> loginControllerProvider) {
    instance.loginController = loginControllerProvider.get();
  }

  public static void injectGa(PhoneLogin instance, Provider<GA> gaProvider) {
    instance.analytics = gaProvider.get();
  }
}
