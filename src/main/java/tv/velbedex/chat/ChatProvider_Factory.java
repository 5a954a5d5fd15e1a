/*
 * Dependency-injection factory whose get() builds a new ChatProvider on every call, while create()
 * always returns the single shared factory.
 */
package tv.velbedex.chat;

import dagger.internal.Factory;

public final class ChatProvider_Factory implements Factory<ChatProvider> {
  private static final ChatProvider_Factory INSTANCE = new ChatProvider_Factory();

  @Override
  public final ChatProvider get() {
    return new ChatProvider();
  }

  public static Factory<ChatProvider> create() {
    return INSTANCE;
  }
}
