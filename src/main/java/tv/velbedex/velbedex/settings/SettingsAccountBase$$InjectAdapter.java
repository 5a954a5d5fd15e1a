/*
 * Fills in the NetworkChecker field of an existing SettingsAccountBase for the Dagger linker.
 * attach resolves the NetworkChecker binding by its key, getDependencies reports it as a
 * members-injection dependency, and injectMembers copies its current value into the object.
 */
package tv.velbedex.velbedex.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import tv.velbedex.utils.NetworkChecker;

public final class SettingsAccountBase$$InjectAdapter extends Binding<SettingsAccountBase> implements MembersInjector<SettingsAccountBase> {
  private Binding<NetworkChecker> networkChecker;

  public SettingsAccountBase$$InjectAdapter() {
    // A null provide key with the members key makes this a members-only binding that fills fields
    // of an instance it is handed.
    super(null, "members/tv.velbedex.velbedex.settings.SettingsAccountBase", false, SettingsAccountBase.class);
  }

  @Override
  public void attach(Linker linker) {
    networkChecker = (Binding<NetworkChecker>) linker.requestBinding("tv.velbedex.utils.NetworkChecker", SettingsAccountBase.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(networkChecker);
  }

  @Override
  public void injectMembers(SettingsAccountBase object) {
    // attach must have run first, or networkChecker is still null here.
    object.networkChecker = networkChecker.get();
  }

}
