/*
 * Supplies FeatureSupportChecker instances for dependency injection, constructing a new one from
 * the TagManagerLoader provider on each get call.
 */
package tv.velbedex.velbedex.tagmanager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FeatureSupportChecker_Factory implements Factory<FeatureSupportChecker> {
  private final Provider<TagManagerLoader> tagManagerProvider;

  public FeatureSupportChecker_Factory(Provider<TagManagerLoader> tagManagerProvider) {  
    // Enforced only when assertions are enabled.
    assert tagManagerProvider != null;
    this.tagManagerProvider = tagManagerProvider;
  }

  @Override
  public final FeatureSupportChecker get() {  
    return new FeatureSupportChecker(tagManagerProvider.get());
  }

  public static Factory<FeatureSupportChecker> create(Provider<TagManagerLoader> tagManagerProvider) {  
    return new FeatureSupportChecker_Factory(tagManagerProvider);
  }

  /**
   * Takes an untyped argument and casts it, so any object other than a TagManagerLoader fails with
   * ClassCastException.
   */
  public static FeatureSupportChecker newFeatureSupportChecker(Object tagManager) {
    return new FeatureSupportChecker((TagManagerLoader) tagManager);
  }
}
