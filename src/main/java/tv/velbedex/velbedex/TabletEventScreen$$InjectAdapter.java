/*
 * Dagger adapter that creates TabletEventScreen instances and fills their injected members. attach
 * must run first: it resolves the NetworkChecker binding and the members binding of
 * TabletVelbedexActivity from the Linker. get and injectMembers then use those bindings.
 */
package tv.velbedex.velbedex;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import tv.velbedex.utils.NetworkChecker;

/**
 * A per-type injection adapter to create an object javac doesn't see as a
 * factory.
 */
public final class TabletEventScreen$$InjectAdapter extends Binding<TabletEventScreen>
      implements MembersInjector<TabletEventScreen>,
               Provider<TabletEventScreen> {
   private Binding<NetworkChecker> networkChecker;
   private Binding<TabletVelbedexActivity> supertype;
   
   /**
    * The first key is the provide key and the second is the members key, which is the one used for
    * members-only injection.
    */
   public TabletEventScreen$$InjectAdapter() {
      super("tv.velbedex.velbedex.TabletEventScreen", "members/tv.velbedex.velbedex.TabletEventScreen",
         false, TabletEventScreen.class);
   }

   @SuppressWarnings("unchecked")
   @Override
   public void attach(Linker linker) {
     networkChecker = (Binding<NetworkChecker>)
         linker.requestBinding("tv.velbedex.utils.NetworkChecker", TabletEventScreen.class);
     supertype = (Binding<TabletVelbedexActivity>)
         linker.requestBinding("members/tv.velbedex.velbedex.TabletVelbedexActivity", TabletEventScreen.class,
             false, true);
   }

   @Override
   public void getDependencies(Set<Binding<?>> getBindings,
         Set<Binding<?>> injectMembersBindings) {
     injectMembersBindings.add(networkChecker);
     injectMembersBindings.add(supertype);
   }

   @Override
   public TabletEventScreen get() {
     TabletEventScreen result = new TabletEventScreen();
     // A new instance is built on each get call.
     injectMembers(result);
     return result;
   }

   @Override
   public void injectMembers(TabletEventScreen object) {
     object.networkChecker = networkChecker.get();
     // The own field is set first, then injection is handed to the superclass binding so the
     // inherited members are filled as well.
     supertype.injectMembers(object);
   }
}
