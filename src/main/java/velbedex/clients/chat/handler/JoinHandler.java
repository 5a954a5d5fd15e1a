/*
 * Reports a user joining a channel, and requires the prefix to carry nick, user and host.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class JoinHandler extends CommandHandlerBase {

    /**
     * Command: JOIN
     * Parameters: <channel>
     */
    @Override
    public void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage {
        errorIf(message.nick == null, message);
        errorIf(message.user == null, message);
        errorIf(message.host == null, message);
        // Exactly one parameter, so a JOIN carrying anything after the channel is rejected.
        errorIf(message.params.size() != 1, message);
        String channel = parseChannel(message, 0);
        listener.onUserJoined(message.nick, message.user, message.host, channel);
    }
}
