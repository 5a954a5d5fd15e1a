/*
 * Dagger factory that builds a CombinedListApi from the client supplied by apiProvider, then runs
 * the members injector on it; create is the static entry point.
 */
package tv.velbedex.list.api;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

import tv.velbedex.api.VelbedexApiClient;

public final class CombinedListApi_Factory implements Factory<CombinedListApi> {
  private final MembersInjector<CombinedListApi> combinedListApiMembersInjector;
  private final Provider<VelbedexApiClient> apiProvider;

  public CombinedListApi_Factory(
      MembersInjector<CombinedListApi> combinedListApiMembersInjector,
      Provider<VelbedexApiClient> apiProvider) {  
    // These null checks only run when Java assertions are enabled.
    assert combinedListApiMembersInjector != null;
    this.combinedListApiMembersInjector = combinedListApiMembersInjector;
    assert apiProvider != null;
    this.apiProvider = apiProvider;
  }

  @Override
  public CombinedListApi get() {  
    // Each call constructs a new instance and takes a fresh client value from apiProvider.
    return MembersInjectors.injectMembers(
        combinedListApiMembersInjector, new CombinedListApi(apiProvider.get()));
  }

  public static Factory<CombinedListApi> create(
      MembersInjector<CombinedListApi> combinedListApiMembersInjector,
      Provider<VelbedexApiClient> apiProvider) {  
    return new CombinedListApi_Factory(combinedListApiMembersInjector, apiProvider);
  }
}
