/*
 * Dagger factory kept as an enum singleton; each get builds a new ChatProvider, and create returns
 * INSTANCE.
 */
package tv.velbedex.ve.chat;

import dagger.internal.Factory;

public enum ChatProvider_Factory implements Factory<ChatProvider> {
  INSTANCE;

  @Override
  public final ChatProvider get() {
    return new ChatProvider();
  }

  public static Factory<ChatProvider> create() {
    return INSTANCE;
  }
}
