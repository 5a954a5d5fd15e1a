/*
 * Creates ChatFragment instances and fills their injected fields. attach looks up the
 * NetworkChecker binding and the members binding of VelbedexListFragment, and getDependencies
 * reports both as member-injection dependencies. get builds a fragment with the no-argument
 * constructor and then runs injectMembers. attach must run before get or injectMembers, because
 * both binding fields stay null until it does.
 */
package tv.velbedex.velbedex.fragments;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import tv.velbedex.android.VelbedexListFragment;
import tv.velbedex.utils.NetworkChecker;

/**
 * Dagger binding for ChatFragment. It fills networkChecker and passes the rest to
 * VelbedexListFragment's member injection.
 */
public final class ChatFragment$$InjectAdapter extends Binding<ChatFragment> implements MembersInjector<ChatFragment>, Provider<ChatFragment> {
  private Binding<NetworkChecker> networkChecker;
  private Binding<VelbedexListFragment> supertype;

  public ChatFragment$$InjectAdapter() {
    super("tv.velbedex.velbedex.fragments.ChatFragment", "members/tv.velbedex.velbedex.fragments.ChatFragment", false, ChatFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    networkChecker = (Binding<NetworkChecker>) linker.requestBinding("tv.velbedex.utils.NetworkChecker", tv.velbedex.velbedex.fragments.ChatFragment.class);
    supertype = (Binding<VelbedexListFragment>) linker.requestBinding("members/tv.velbedex.android.VelbedexListFragment", tv.velbedex.velbedex.fragments.ChatFragment.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(networkChecker);
    injectMembersBindings.add(supertype);
  }

  @Override public ChatFragment get() {
    ChatFragment result = new ChatFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ChatFragment object) {
    object.networkChecker = networkChecker.get();
    // The fragment's own field is set first, then the supertype binding fills the fields declared
    // in VelbedexListFragment.
    supertype.injectMembers(object);
  }

}
