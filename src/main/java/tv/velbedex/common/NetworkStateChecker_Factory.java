/*
 * Builds NetworkStateChecker instances for Dagger. get() makes a new instance through the
 * no-argument constructor on every call, then passes it to the members injector before returning
 * it.
 */
package tv.velbedex.common;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

/**
 * A {@link Factory} for {@link NetworkStateChecker} instances.
 */
public final class NetworkStateChecker_Factory implements Factory<NetworkStateChecker> {
  private final MembersInjector<NetworkStateChecker> networkStateCheckerMembersInjector;

  public NetworkStateChecker_Factory(
      MembersInjector<NetworkStateChecker> networkStateCheckerMembersInjector) {
    // This check runs only when JVM assertions are enabled.
    assert networkStateCheckerMembersInjector != null;
    this.networkStateCheckerMembersInjector = networkStateCheckerMembersInjector;
  }

  @Override
  public final NetworkStateChecker get() {
    return MembersInjectors.injectMembers(
        networkStateCheckerMembersInjector, new NetworkStateChecker());
  }

  /**
   * Static entry point that wraps the given injector in a new factory.
   */
  public static Factory<NetworkStateChecker> create(
      MembersInjector<NetworkStateChecker> networkStateCheckerMembersInjector) {
    return new NetworkStateChecker_Factory(networkStateCheckerMembersInjector);
  }
}
