/*
 * Splits PRIVMSG into channel or direct messages by the recipient's first character.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class PrivMsgHandler extends CommandHandlerBase {

    /**
     * Command: PRIVMSG
     * Parameters: <receiver> ":" <text to be sent>
     * <receiver> -> <nick> or "#" <channel>
     */
    @Override
    public void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage {
        // Only the count is checked, and the sender nick is passed on unchecked.
        errorIf(message.params.size() < 2, message);
        String nick = message.nick;
        String recipient = message.firstParam();
        String text = message.params.get(1);
        // Only '#' marks a channel and is dropped: "#dev" gives "dev", while "bob" stays a direct
        // recipient.
        if (recipient.startsWith("#")) {
            listener.onChannelMessage(nick, recipient.substring(1), text);
        } else {
            listener.onDirectMessage(nick, recipient, text);
        }
    }
}
