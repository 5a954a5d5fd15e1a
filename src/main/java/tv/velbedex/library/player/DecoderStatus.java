/*
 * Two-state outcome reported for the audio and video decoders through the player listener.
 */
package tv.velbedex.library.player;

public enum DecoderStatus {
  Ok,
  Error
}
