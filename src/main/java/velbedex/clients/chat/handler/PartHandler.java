/*
 * Reports a user leaving a channel, requiring a full nick, user and host prefix and one or two
 * parameters.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class PartHandler extends CommandHandlerBase {

    /**
     * Command: PART
     * Parameters: <channel> [ <Part Message> ]
     */
    @Override
    public void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage {
        errorIf(message.nick == null, message);
        errorIf(message.user == null, message);
        errorIf(message.host == null, message);
        errorIf(!(1 <= message.params.size() && message.params.size() <= 2), message);
        // Without a part message, the reason passed on is null, not empty.
        String reason = message.params.size() == 2 ? message.params.get(1) : null;
        // Parameter 0 must start with '#', which is dropped.
        String channel = parseChannel(message, 0);
        listener.onUserLeft(message.nick, message.user, message.host, channel, reason);
    }
}
