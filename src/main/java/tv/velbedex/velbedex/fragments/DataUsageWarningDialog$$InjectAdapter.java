/*
 * Dagger binding that creates DataUsageWarningDialog instances and fills their injected members.
 * The dialog has no injected instance fields of its own, so member injection is handed to the
 * VelbedexBaseDialogFragment binding. attach must run before get or injectMembers, because it sets
 * the supertype binding that both of them use.
 */
package tv.velbedex.velbedex.fragments;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import tv.velbedex.android.VelbedexBaseDialogFragment;

public final class DataUsageWarningDialog$$InjectAdapter extends Binding<DataUsageWarningDialog> implements MembersInjector<DataUsageWarningDialog>, Provider<DataUsageWarningDialog> {
  private Binding<VelbedexBaseDialogFragment> supertype;

  public DataUsageWarningDialog$$InjectAdapter() {
    // Passes the provider key, the members key and false, so the binding is not a singleton and
    // each get builds a new dialog.
    super("tv.velbedex.velbedex.fragments.DataUsageWarningDialog", "members/tv.velbedex.velbedex.fragments.DataUsageWarningDialog", false, tv.velbedex.velbedex.fragments.DataUsageWarningDialog.class);
  }
  @Override public void attach(Linker linker) {
    supertype = (Binding<VelbedexBaseDialogFragment>)linker.requestBinding("members/tv.velbedex.android.VelbedexBaseDialogFragment", tv.velbedex.velbedex.fragments.DataUsageWarningDialog.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency, so the linker resolves it before this binding is
    // used.
    injectMembersBindings.add(supertype);
  }

  @Override public DataUsageWarningDialog get() {
    DataUsageWarningDialog result = new DataUsageWarningDialog();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DataUsageWarningDialog object) {
    supertype.injectMembers(object);
  }

}
