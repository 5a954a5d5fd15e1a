/*
 * Dagger members injector for VelbedexActivity: it rejects a null instance, runs the
 * AppCompatActivity injector first and then sets the dispatch table provider.
 */
package tv.velbedex.android;

import android.support.v7.app.AppCompatActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

import tv.velbedex.velbedex.ActivityDispatchTable;

/**
 * Injects VelbedexActivity by running the AppCompatActivity injector, then setting the dispatch
 * table provider.
 */
public final class VelbedexActivity_MembersInjector implements MembersInjector<VelbedexActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<ActivityDispatchTable> activityDispatchTableProvider;

  public VelbedexActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<ActivityDispatchTable> activityDispatchTableProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise the arguments are
    // stored without a check.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert activityDispatchTableProvider != null;
    this.activityDispatchTableProvider = activityDispatchTableProvider;
  }

  @Override
  public final void injectMembers(VelbedexActivity instance) {
    // A null instance fails here, before either injection step runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before the subclass's own provider is assigned.
    supertypeInjector.injectMembers(instance);
    // This is a static field, so each injection replaces the provider shared by every
    // VelbedexActivity.
    VelbedexActivity.activityDispatchTableProvider = activityDispatchTableProvider;
  }

  /**
   * Static factory that just forwards both arguments to the constructor.
   */
  public static MembersInjector<VelbedexActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<ActivityDispatchTable> activityDispatchTableProvider) {
    return new VelbedexActivity_MembersInjector(supertypeInjector, activityDispatchTableProvider);
  }
}
