/*
 * Dagger factory for LoginState: create returns the single enum constant, and get builds a new
 * instance on every call.
 */
package tv.velbedex.ve.remoteservice.data;

import dagger.internal.Factory;

public enum LoginState_Factory implements Factory<LoginState> {
  INSTANCE;

  @Override
  public LoginState get() {
    return new LoginState();
  }

  public static Factory<LoginState> create() {
    return INSTANCE;
  }
}
