/*
 * Sets the package-visible featureChecker field of an ActivityStarter from a provider, either
 * through the MembersInjector interface or through the static helper.
 */
package tv.velbedex.velbedex.tagmanager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActivityStarter_MembersInjector implements MembersInjector<ActivityStarter> {
  private final Provider<FeatureSupportChecker> featureCheckerProvider;

  public ActivityStarter_MembersInjector(Provider<FeatureSupportChecker> featureCheckerProvider) {  
    // Checked only when assertions are enabled.
    assert featureCheckerProvider != null;
    this.featureCheckerProvider = featureCheckerProvider;
  }

  public static MembersInjector<ActivityStarter> create(Provider<FeatureSupportChecker> featureCheckerProvider) {  
      return new ActivityStarter_MembersInjector(featureCheckerProvider);
  }

  @Override
  public final void injectMembers(ActivityStarter instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked on every call, so each injected instance gets whatever the provider
    // returns at that moment.
    instance.featureChecker = featureCheckerProvider.get();
  }

  /**
   * Performs the same assignment without the null check, so a null instance fails with
   * NullPointerException on the field write.
   */
  public static void injectFeatureChecker(ActivityStarter instance, Provider<FeatureSupportChecker> featureCheckerProvider) {
    instance.featureChecker = featureCheckerProvider.get();
  }
}
