/*
 * Fills the bus field of CategorySelectorFragmentCompat by calling the held Provider once per
 * injection.
 */
package tv.velbedex.list;

import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CategorySelectorFragmentCompat_MembersInjector implements MembersInjector<CategorySelectorFragmentCompat> {
  private final Provider<Bus> busProvider;

  public CategorySelectorFragmentCompat_MembersInjector(Provider<Bus> busProvider) {
    assert busProvider != null;
    this.busProvider = busProvider;
  }

  @Override
  public final void injectMembers(CategorySelectorFragmentCompat instance) {
    // A null target raises NullPointerException instead of being skipped.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.bus = busProvider.get();
  }

  public static MembersInjector<CategorySelectorFragmentCompat> create(Provider<Bus> busProvider) {
    return new CategorySelectorFragmentCompat_MembersInjector(busProvider);
  }

  /**
   * Static variant that sets bus directly on the given instance, without the null check.
   */
  public static void injectBus(CategorySelectorFragmentCompat instance, Provider<Bus> busProvider) {
    instance.bus = busProvider.get();
  }

}
