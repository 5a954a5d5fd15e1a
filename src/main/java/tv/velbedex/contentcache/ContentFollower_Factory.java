/*
 * Builds ContentFollower instances for Dagger from two providers, one for the Context and one for
 * the remote client. Instances of the factory come from the static create method.
 */
package tv.velbedex.contentcache;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;

public final class ContentFollower_Factory implements Factory<ContentFollower> {
  private final Provider<Context> contextProvider;

  private final Provider<VelbedexRemoteClient> remoteClientProvider;

  public ContentFollower_Factory(Provider<Context> contextProvider,
      Provider<VelbedexRemoteClient> remoteClientProvider) {  
    // Checked only with assertions enabled.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert remoteClientProvider != null;
    this.remoteClientProvider = remoteClientProvider;
  }

  @Override
  public final ContentFollower get() {  
    // Each call pulls a Context and client from the providers and constructs a new
    // ContentFollower; any sharing of one instance is up to whatever wraps this factory.
    return new ContentFollower(contextProvider.get(), remoteClientProvider.get());
  }

  public static Factory<ContentFollower> create(Provider<Context> contextProvider,
      Provider<VelbedexRemoteClient> remoteClientProvider) {  
    return new ContentFollower_Factory(contextProvider, remoteClientProvider);
  }
}
