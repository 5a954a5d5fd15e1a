package tv.velbedex.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import tv.velbedex.utils.NetworkChecker;

/**
 * A {@code Binding<CrowdController>} implementation which satisfies
 * Dagger's infrastructure requirements:
 * <ul>
 * <li>Injected (MembersInjector)
 * </ul>
 */
public final class CrowdController$$InjectAdapter extends Binding<CrowdController> implements MembersInjector<CrowdController> {
  /**
   * Resolved in attach. It must be attached before injectMembers runs.
   */
  private Binding<NetworkChecker> networkChecker;

  public CrowdController$$InjectAdapter() {
    // The provide key is null, so this binding only injects members and never supplies instances.
    // It is not a singleton.
    super(null, "members/tv.velbedex.controller.CrowdController", false, CrowdController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The key must match NetworkChecker's fully qualified class name.
    networkChecker = (Binding<NetworkChecker>) linker.requestBinding("tv.velbedex.utils.NetworkChecker", CrowdController.class);
  }

  /**
   * Returns the direct dependencies of the provided {@code Binding}.
   *
   * @param getBindings the collection of dependencies for the
   *     {@code Binding} to which more dependencies may be added.
   * @param injectMembersBindings the collection of {@link MembersInjector}
   *        dependencies for the {@code Binding} to which more dependencies
   *        may be added.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(networkChecker);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the provided
   * instance.
   */
  @Override
  public void injectMembers(CrowdController object) {
    // Fills the field that CrowdController's constructor expects DI.inject to set.
    object.networkChecker = networkChecker.get();
  }

}
