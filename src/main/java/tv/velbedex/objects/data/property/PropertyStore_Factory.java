/*
 * Builds PropertyStore instances from three providers, fetching the api, remote client and lock
 * parser anew from them on every get call. The static create method is a shorthand for the
 * constructor. The factory keeps no store itself, so each get returns a new PropertyStore.
 */
package tv.velbedex.objects.data.property;

import dagger.internal.Factory;

import javax.inject.Provider;

import tv.velbedex.api.LockParser;
import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;

public final class PropertyStore_Factory implements Factory<PropertyStore> {
  private final Provider<VelbedexApiService> apiProvider;

  private final Provider<VelbedexRemoteClient> clientProvider;

  private final Provider<LockParser> lockParserProvider;

  public PropertyStore_Factory(
      Provider<VelbedexApiService> apiProvider,
      Provider<VelbedexRemoteClient> clientProvider,
      Provider<LockParser> lockParserProvider) {
    // These null checks run only when Java assertions are enabled.
    assert apiProvider != null;
    this.apiProvider = apiProvider;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert lockParserProvider != null;
    this.lockParserProvider = lockParserProvider;
  }

  @Override
  public PropertyStore get() {
    return new PropertyStore(apiProvider.get(), clientProvider.get(), lockParserProvider.get());
  }

  public static Factory<PropertyStore> create(
      Provider<VelbedexApiService> apiProvider,
      Provider<VelbedexRemoteClient> clientProvider,
      Provider<LockParser> lockParserProvider) {
    return new PropertyStore_Factory(apiProvider, clientProvider, lockParserProvider);
  }
}
