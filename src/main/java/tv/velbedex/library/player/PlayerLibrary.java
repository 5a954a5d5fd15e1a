/*
 * Process-wide setup and teardown of the RTMP layer: init before playback, release afterwards.
 */
package tv.velbedex.library.player;

import tv.velbedex.library.player.impl.rtmp.RtmpC;

public final class PlayerLibrary {
  public static void init() {
    RtmpC.initialize();
  }

  public static void release() {
    RtmpC.release();
  }
}
