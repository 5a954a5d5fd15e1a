/*
 * Fills the fragment's BroadcasterSession field from a Provider; both injectMembers and the static
 * injectSession read the provider once per call and assign the result directly.
 */
package tv.velbedex.velbedex.screens.details;

import dagger.MembersInjector;

import javax.inject.Provider;

import tv.velbedex.velbedex.BroadcasterSession;

public final class VideoDetailsEditFragment_MembersInjector implements MembersInjector<VideoDetailsEditFragment> {
  private final Provider<BroadcasterSession> sessionProvider;

  public VideoDetailsEditFragment_MembersInjector(Provider<BroadcasterSession> sessionProvider) {  
    // This null check only runs when Java assertions are enabled.
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
  }

  public static MembersInjector<VideoDetailsEditFragment> create(Provider<BroadcasterSession> sessionProvider) {  
    return new VideoDetailsEditFragment_MembersInjector(sessionProvider);
  }

  @Override
  public final void injectMembers(VideoDetailsEditFragment instance) {  
    // A null fragment fails at once with a named NullPointerException.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.session = sessionProvider.get();
  }

  public static void injectSession(VideoDetailsEditFragment instance, Provider<BroadcasterSession> sessionProvider) {
    instance.session = sessionProvider.get();
  }
}
