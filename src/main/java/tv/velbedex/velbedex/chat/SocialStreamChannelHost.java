/*
 * Lets a host report the id of its social-stream channel as a long.
 */
package tv.velbedex.velbedex.chat;

public interface SocialStreamChannelHost {

  public long getSocialStreamChannelId();
}
