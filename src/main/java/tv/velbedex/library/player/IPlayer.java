/*
 * Control surface of a player: attach or detach its view, toggle pause, seek by percentage, allow
 * 3D and release.
 */
package tv.velbedex.library.player;

import android.view.ViewGroup;

public interface IPlayer {
  void createView(ViewGroup parent, IPlayerListener listener, boolean flashEnabled);
  void destroyView();

  void togglePause();
  void seekTo(int percent);
  void release();
  boolean allow3DView(boolean allow);
}
