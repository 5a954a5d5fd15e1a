/*
 * Dagger members injector that sets CategoryProvider's package-visible session field from a
 * Provider; injectMembers throws NullPointerException for a null instance, and the static
 * injectSession makes the same assignment without that check.
 */
package tv.velbedex.list.provider;

import dagger.MembersInjector;

import javax.inject.Provider;

import tv.velbedex.velbedex.BroadcasterSession;

public final class CategoryProvider_MembersInjector implements MembersInjector<CategoryProvider> {
  private final Provider<BroadcasterSession> sessionProvider;

  public CategoryProvider_MembersInjector(Provider<BroadcasterSession> sessionProvider) {  
    // Checked only when assertions are enabled.
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public final void injectMembers(CategoryProvider instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.session = sessionProvider.get();
  }

  public static MembersInjector<CategoryProvider> create(Provider<BroadcasterSession> sessionProvider) {    
    return new CategoryProvider_MembersInjector(sessionProvider);
  }

  public static void injectSession(CategoryProvider instance, Provider<BroadcasterSession> sessionProvider) {
    instance.session = sessionProvider.get();
  }
}
