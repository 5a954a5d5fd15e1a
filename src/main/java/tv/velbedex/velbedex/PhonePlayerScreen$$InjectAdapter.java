/*
 * Dagger binding that builds and fills in PhonePlayerScreen. attach asks the linker for the
 * NetworkChecker binding and for the members binding of PhoneVelbedexActivity. getDependencies
 * reports both so the graph can be checked, and get constructs the screen with its no-argument
 * constructor before handing it to injectMembers. attach must run before get or injectMembers,
 * because both read the bindings it sets.
 */
package tv.velbedex.velbedex;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import tv.velbedex.utils.NetworkChecker;

/**
 * A per-class injector.
 *
 */
public final class PhonePlayerScreen$$InjectAdapter extends Binding<PhonePlayerScreen>
    implements Provider<PhonePlayerScreen>, MembersInjector<PhonePlayerScreen> {
  private Binding<NetworkChecker> networkChecker;
  private Binding<PhoneVelbedexActivity> supertype;

  public PhonePlayerScreen$$InjectAdapter() {
    // The first key names the provided type and the "members/" key names field-only injection;
    // false marks the binding as not a singleton.
    super("tv.velbedex.velbedex.PhonePlayerScreen", "members/tv.velbedex.velbedex.PhonePlayerScreen", false, tv.velbedex.velbedex.PhonePlayerScreen.class);
  }

  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    networkChecker = (Binding<NetworkChecker>) linker.requestBinding("tv.velbedex.utils.NetworkChecker", tv.velbedex.velbedex.PhonePlayerScreen.class);
    // Member bindings of PhoneVelbedexActivity, applied after this class's own field.
    supertype = (Binding<PhoneVelbedexActivity>) linker.requestBinding("members/tv.velbedex.velbedex.PhoneVelbedexActivity", tv.velbedex.velbedex.PhonePlayerScreen.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set because the constructor takes no arguments and everything is
    // injected into fields.
    injectMembersBindings.add(networkChecker);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PhonePlayerScreen get() {
    PhonePlayerScreen result = new PhonePlayerScreen();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PhonePlayerScreen object) {
    object.networkChecker = networkChecker.get();
    supertype.injectMembers(object);
  }

}
