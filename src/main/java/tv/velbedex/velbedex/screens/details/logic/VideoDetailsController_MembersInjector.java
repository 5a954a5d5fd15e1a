/*
 * Dagger MembersInjector that fills a VideoDetailsController. The ControllerBase injector runs
 * first on the same instance, then the session field is set from sessionProvider.
 */
package tv.velbedex.velbedex.screens.details.logic;

import dagger.MembersInjector;

import javax.inject.Provider;

import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.binding.ControllerBase;

public final class VideoDetailsController_MembersInjector implements MembersInjector<VideoDetailsController> {
  private final MembersInjector<ControllerBase<VideoDetailsControllerData>> supertypeInjector;
  private final Provider<BroadcasterSession> sessionProvider;

  public VideoDetailsController_MembersInjector(
      MembersInjector<ControllerBase<VideoDetailsControllerData>> supertypeInjector,
      Provider<BroadcasterSession> sessionProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public final void injectMembers(VideoDetailsController instance) {
    // A null target is rejected before any injection, so no partial state is written.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members go first, so base-class fields are set before this subclass's own field.
    supertypeInjector.injectMembers(instance);
    // The provider is queried on every call, so whether injected controllers share one session
    // depends on its binding.
    instance.session = sessionProvider.get();
  }

  public static MembersInjector<VideoDetailsController> create(
      MembersInjector<ControllerBase<VideoDetailsControllerData>> supertypeInjector,
      Provider<BroadcasterSession> sessionProvider) {
    return new VideoDetailsController_MembersInjector(supertypeInjector, sessionProvider);
  }
}
