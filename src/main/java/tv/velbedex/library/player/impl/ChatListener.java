/*
 * Callback that receives one chat message together with its sender's role flags, name, colour and
 * date text.
 */
package tv.velbedex.library.player.impl;

public interface ChatListener {

    void chatData(boolean isModerator, boolean isSubscriber, boolean isAdmin, final String username, final String chatText, String colorStr, String formattedDate);
    
}
