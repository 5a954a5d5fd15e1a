/*
 * Kinds of playback failure delivered to the listener's onPlaybackError callback.
 */
package tv.velbedex.library.player.data;

public enum PlaybackError {
  UnknownCodec,
  GatewayError,
  ConnectionError,
  ChannelOffline,
  MissingVideo, FileFormatError, OutOfMemory
}
