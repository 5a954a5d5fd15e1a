package tv.velbedex.contentcache;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tv.velbedex.ve.objects.data.property.PropertyStore;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;

/**
 * Each get() builds a new ContentFollower, taking each dependency from its provider at that
 * moment.
 */
public final class ContentFollower_Factory implements Factory<ContentFollower> {
  private final Provider<Context> contextProvider;

  private final Provider<VelbedexRemoteClient> remoteClientProvider;

  private final Provider<PropertyStore> propertyStoreProvider;

  public ContentFollower_Factory(Provider<Context> contextProvider,
      Provider<VelbedexRemoteClient> remoteClientProvider,
      Provider<PropertyStore> propertyStoreProvider) {  
    // These asserts run only when assertions are enabled; otherwise a null provider is accepted
    // here and fails later in get().
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert remoteClientProvider != null;
    this.remoteClientProvider = remoteClientProvider;
    assert propertyStoreProvider != null;
    this.propertyStoreProvider = propertyStoreProvider;
  }

  @Override
  public final ContentFollower get() {  
    return new ContentFollower(contextProvider.get(), remoteClientProvider.get(), propertyStoreProvider.get());
  }

  /**
   * Same as calling the constructor; returned as the Factory interface.
   */
  public static Factory<ContentFollower> create(Provider<Context> contextProvider,
      Provider<VelbedexRemoteClient> remoteClientProvider,
      Provider<PropertyStore> propertyStoreProvider) {  
    return new ContentFollower_Factory(contextProvider, remoteClientProvider, propertyStoreProvider);
  }
}
