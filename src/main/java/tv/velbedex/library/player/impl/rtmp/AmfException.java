/*
 * Checked exception that carries only a message; here it is thrown when AMF input is null or runs
 * short.
 */
package tv.velbedex.library.player.impl.rtmp;

public class AmfException extends Exception {
  public AmfException(String message) {
    super(message);
  }
}
