/*
 * Static entry points that build the library's player and list manager. Creating a player first
 * initializes the dependency container with the application context and a default configuration,
 * and only then constructs the player.
 */
package tv.velbedex.library.player;

import android.content.Context;

import tv.velbedex.config.Config;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.impl.LogoHandlerListener;
import tv.velbedex.library.player.impl.PLListManager;
import tv.velbedex.library.player.impl.Player;
import tv.velbedex.library.player.impl.PlayerDI;

public class Factory {
  private Factory()
  {}
  
  public static IPlayer createPlayer(Context context, Channel.ChannelType channelType, long channelId,
                                     String password,
                                     LogoHandlerListener logoListener)
  {
    // Runs on every createPlayer call, before the player is built; getApplicationContext hands the
    // container a process-wide context rather than the caller's one.
    PlayerDI.init(context.getApplicationContext(), new Config.DefaultConfig());
    // The caller's own context, not the application context, goes to the player; the two null
    // arguments are passed as they are.
    return new Player(context, null, null, channelType, channelId, password, logoListener);
  }
  
  public static IListManager createListManager()
  {
    return new PLListManager();
  }
}
