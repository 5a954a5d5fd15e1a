/*
 * Dagger factory for ChatClientFactory. It holds one provider per constructor dependency, and each
 * get() pulls a value from every provider and passes them to the package-private constructor in
 * the order context, session id, rpin manager, login state. The two static methods build either
 * the factory from providers or the product straight from values.
 */
package tv.velbedex.chat2;

import android.content.Context;

import dagger.internal.Factory;

import java.util.UUID;

import javax.inject.Provider;

import tv.velbedex.player.android.internal.player.ExposingRpinManager;
import tv.velbedex.ve.remoteservice.data.LoginState;

public final class ChatClientFactory_Factory implements Factory<ChatClientFactory> {
  private final Provider<Context> contextProvider;

  private final Provider<UUID> sessionIdProvider;

  private final Provider<ExposingRpinManager> rpinManagerProvider;

  private final Provider<LoginState> loginStateProvider;

  public ChatClientFactory_Factory(
      Provider<Context> contextProvider,
      Provider<UUID> sessionIdProvider,
      Provider<ExposingRpinManager> rpinManagerProvider,
      Provider<LoginState> loginStateProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // get() throws NullPointerException when it calls it.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert sessionIdProvider != null;
    this.sessionIdProvider = sessionIdProvider;
    assert rpinManagerProvider != null;
    this.rpinManagerProvider = rpinManagerProvider;
    assert loginStateProvider != null;
    this.loginStateProvider = loginStateProvider;
  }

  @Override
  public final ChatClientFactory get() {
    return new ChatClientFactory(
        contextProvider.get(),
        sessionIdProvider.get(),
        rpinManagerProvider.get(),
        loginStateProvider.get());
  }

  /**
   * Allocates a new factory on each call, unlike a shared no-dependency factory.
   */
  public static Factory<ChatClientFactory> create(
      Provider<Context> contextProvider,
      Provider<UUID> sessionIdProvider,
      Provider<ExposingRpinManager> rpinManagerProvider,
      Provider<LoginState> loginStateProvider) {
    return new ChatClientFactory_Factory(
        contextProvider, sessionIdProvider, rpinManagerProvider, loginStateProvider);
  }

  /**
   * Builds the product directly from values without providers; it sits in the same package because
   * the constructor is package-private.
   */
  public static ChatClientFactory newChatClientFactory(
      Context context, UUID sessionId, ExposingRpinManager exposingRpinManager, LoginState loginState) {
    return new ChatClientFactory(context, sessionId, exposingRpinManager, loginState);
  }
}
