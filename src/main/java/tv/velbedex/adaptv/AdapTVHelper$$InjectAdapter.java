package tv.velbedex.adaptv;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import tv.velbedex.velbedex.configurations.AppConfig;

/**
 * A {@code dagger.MembersInjector} implementation that injects the dependencies
 * for a {@code tv.velbedex.adaptv.AdapTVHelper} instance by setting its injectable fields.
 *
 * @generated
 */
public final class AdapTVHelper$$InjectAdapter extends Binding<AdapTVHelper> implements MembersInjector<AdapTVHelper> {
  private Binding<AppConfig> appConfig;

  public AdapTVHelper$$InjectAdapter() {
    super(null, "members/tv.velbedex.adaptv.AdapTVHelper", false, AdapTVHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run
   * time according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    appConfig = (Binding<AppConfig>) linker.requestBinding("tv.velbedex.velbedex.configurations.AppConfig", AdapTVHelper.class);
  }

  /**
   * Adds the {@code Binding}s required to inject an instance.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appConfig);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(AdapTVHelper object) {
    object.appConfig = appConfig.get();
  }

}
