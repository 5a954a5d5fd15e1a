package tv.velbedex.remoteconfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import tv.velbedex.utils.NetworkChecker;

/**
 * A {@code Binder} of "members/tv.velbedex.remoteconfig.RemoteConfigNetwork".
 */
public final class RemoteConfigNetwork$$InjectAdapter extends Binding<RemoteConfigNetwork>
    implements MembersInjector<RemoteConfigNetwork> {
  private Binding<NetworkChecker> networkChecker;

  public RemoteConfigNetwork$$InjectAdapter() {
    super(null, "members/tv.velbedex.remoteconfig.RemoteConfigNetwork", NOT_SINGLETON, RemoteConfigNetwork.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    networkChecker = (Binding<NetworkChecker>) linker.requestBinding("tv.velbedex.utils.NetworkChecker", RemoteConfigNetwork.class);
  }

  /**
   * Returns the binding's transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(networkChecker);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * recursively injecting all of its superclasses.
   */
  @Override
  public void injectMembers(RemoteConfigNetwork object) {
    object.networkChecker = networkChecker.get();
  }

}
