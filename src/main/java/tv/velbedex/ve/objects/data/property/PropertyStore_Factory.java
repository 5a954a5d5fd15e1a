/*
 * Builds PropertyStore for dependency injection from four providers. Each get asks every provider
 * for a value in constructor order and returns a new store, and create is a static shorthand for
 * the constructor.
 */
package tv.velbedex.ve.objects.data.property;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tv.velbedex.api.LockParser;
import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;

public final class PropertyStore_Factory implements Factory<PropertyStore> {
  private final Provider<Context> contextProvider;

  private final Provider<VelbedexApiService> apiProvider;

  private final Provider<VelbedexRemoteClient> clientProvider;

  private final Provider<LockParser> lockParserProvider;

  public PropertyStore_Factory(
      Provider<Context> contextProvider,
      Provider<VelbedexApiService> apiProvider,
      Provider<VelbedexRemoteClient> clientProvider,
      Provider<LockParser> lockParserProvider) {
    // Provider null checks happen only with JVM assertions enabled. The store's constructor later
    // rejects a null context, API service or client, but not a null lock parser.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert apiProvider != null;
    this.apiProvider = apiProvider;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert lockParserProvider != null;
    this.lockParserProvider = lockParserProvider;
  }

  @Override
  public final PropertyStore get() {
    // Each call builds a new store; this factory keeps no instance.
    return new PropertyStore(
        contextProvider.get(), apiProvider.get(), clientProvider.get(), lockParserProvider.get());
  }

  public static Factory<PropertyStore> create(
      Provider<Context> contextProvider,
      Provider<VelbedexApiService> apiProvider,
      Provider<VelbedexRemoteClient> clientProvider,
      Provider<LockParser> lockParserProvider) {
    return new PropertyStore_Factory(
        contextProvider, apiProvider, clientProvider, lockParserProvider);
  }
}
