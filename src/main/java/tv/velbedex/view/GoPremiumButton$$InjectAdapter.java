/*
 * Fills the AppConfig field of GoPremiumButton through Dagger's binding API. attach asks the
 * linker for the AppConfig binding, getDependencies reports it as a member-injection dependency,
 * and injectMembers copies its value into the button. attach must run before injectMembers,
 * because the binding field is null until then.
 */
package tv.velbedex.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import tv.velbedex.velbedex.configurations.AppConfig;

public final class GoPremiumButton$$InjectAdapter extends Binding<GoPremiumButton>
    implements MembersInjector<GoPremiumButton> {
  private Binding<AppConfig> appConfig;

  public GoPremiumButton$$InjectAdapter() {
    super(null, "members/tv.velbedex.view.GoPremiumButton", false, GoPremiumButton.class);
  }

  @Override public void attach(Linker linker) {
    appConfig = (Binding<AppConfig>) linker.requestBinding("tv.velbedex.velbedex.configurations.AppConfig", GoPremiumButton.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appConfig);
  }

  @Override public void injectMembers(GoPremiumButton object) {
    object.appConfig = appConfig.get();
  }
}
