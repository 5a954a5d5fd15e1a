/*
 * Dagger binding for SettingsAbout. It can create an instance with the no-argument constructor and
 * inject its members. All member injection goes to the binding for VelbedexPreferenceActivity,
 * since SettingsAbout declares no injected instance fields.
 */
package tv.velbedex.velbedex.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import tv.velbedex.android.VelbedexPreferenceActivity;

/**
 * Injects the fields in this type.
 */
public final class SettingsAbout$$InjectAdapter extends Binding<SettingsAbout>
                                         implements MembersInjector<SettingsAbout>, Provider<SettingsAbout> {
  private Binding<VelbedexPreferenceActivity> supertype;

  public SettingsAbout$$InjectAdapter() {
    // The two strings are the provider key and the members key, and false marks the binding as not
    // a singleton.
    super("tv.velbedex.velbedex.settings.SettingsAbout", "members/tv.velbedex.velbedex.settings.SettingsAbout", false, SettingsAbout.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    supertype = (Binding<VelbedexPreferenceActivity>) linker.requestBinding("members/tv.velbedex.android.VelbedexPreferenceActivity", SettingsAbout.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override public SettingsAbout get() {
    SettingsAbout result = new SettingsAbout();
    // A new instance gets the same member injection as one built by the platform.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SettingsAbout object) {
    supertype.injectMembers(object);
  }

}
