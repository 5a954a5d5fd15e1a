/*
 * Generated Dagger factory that builds ActivityDispatchTableSubClassForInject. It constructs the
 * object with the Context from its provider, then runs the members injector on it before returning
 * it. Each get() yields a new instance; sharing comes from the @Singleton
 * provideActivityDispatchTable binding that takes this object as its argument.
 */
package tv.velbedex.velbedex;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

import tv.velbedex.velbedex.VelbedexAppModule.ActivityDispatchTableSubClassForInject;

public final class VelbedexAppModule_ActivityDispatchTableSubClassForInject_Factory implements Factory<ActivityDispatchTableSubClassForInject> {
  private final MembersInjector<ActivityDispatchTableSubClassForInject> activityDispatchTableSubClassForInjectMembersInjector;
  private final Provider<Context> contextProvider;

  public VelbedexAppModule_ActivityDispatchTableSubClassForInject_Factory(MembersInjector<ActivityDispatchTableSubClassForInject> activityDispatchTableSubClassForInjectMembersInjector, Provider<Context> contextProvider) {  
    // These asserts fire only when JVM assertions are enabled; otherwise a null argument surfaces
    // later as a NullPointerException in get().
    assert activityDispatchTableSubClassForInjectMembersInjector != null;
    this.activityDispatchTableSubClassForInjectMembersInjector = activityDispatchTableSubClassForInjectMembersInjector;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public ActivityDispatchTableSubClassForInject get() {  
    // Constructor injection happens first, then field and method injection on the built object;
    // injectMembers returns that same instance.
    return MembersInjectors.injectMembers(activityDispatchTableSubClassForInjectMembersInjector, new ActivityDispatchTableSubClassForInject(contextProvider.get()));
  }

  public static Factory<ActivityDispatchTableSubClassForInject> create(MembersInjector<ActivityDispatchTableSubClassForInject> activityDispatchTableSubClassForInjectMembersInjector, Provider<Context> contextProvider) {
    return new VelbedexAppModule_ActivityDispatchTableSubClassForInject_Factory(activityDispatchTableSubClassForInjectMembersInjector, contextProvider);
  }
}
