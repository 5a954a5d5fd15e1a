/*
 * Builds FollowedEventsProperty instances for dependency injection. Each get pulls a client from
 * the provider, calls the constructor, then runs the members injector on the new object.
 */
package tv.velbedex.objects.data.property;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;

public final class FollowedEventsProperty_Factory implements Factory<FollowedEventsProperty> {
  private final MembersInjector<FollowedEventsProperty> membersInjector;

  private final Provider<VelbedexRemoteClient> clientProvider;

  public FollowedEventsProperty_Factory(
      MembersInjector<FollowedEventsProperty> membersInjector,
      Provider<VelbedexRemoteClient> clientProvider) {
    // These null checks run only when the JVM has assertions enabled.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
  }

  @Override
  public final FollowedEventsProperty get() {
    FollowedEventsProperty instance = new FollowedEventsProperty(clientProvider.get());
    // Members are injected after construction, so the constructor cannot rely on injected fields.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<FollowedEventsProperty> create(
      MembersInjector<FollowedEventsProperty> membersInjector,
      Provider<VelbedexRemoteClient> clientProvider) {
    return new FollowedEventsProperty_Factory(membersInjector, clientProvider);
  }
}
