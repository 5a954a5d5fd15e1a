/*
 * Sends a MODE change to the user or channel callback.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class ModeHandler extends CommandHandlerBase {

    /**
     * Command: MODE
     * Parameters: <nickname or channel> <mode>
     */
    @Override
    public void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage {
        errorIf(message.params.size() < 2, message);
        String nick = message.params.get(0);
        String mode = message.params.get(1);
        // A leading '#' or '&' marks a channel and is dropped: "&ops" gives "ops", while "bob"
        // stays a user. Parameters past the mode are ignored.
        if (!(nick.startsWith("#") || nick.startsWith("&"))) {
            listener.onUserModeSet(nick, mode);
        } else {
            listener.onChannelModeSet(nick.substring(1), mode);
        }
    }
}
