/*
 * Reports a user disconnecting, requiring a full nick, user and host prefix and exactly one
 * parameter, the quit text.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class QuitHandler extends CommandHandlerBase {

    /**
     * Command: QUIT
     * Parameters: <Quit Message>
     */
    @Override
    public void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage {
        errorIf(message.nick == null, message);
        errorIf(message.user == null, message);
        errorIf(message.host == null, message);
        // A QUIT without a message is rejected, because the reason is required.
        errorIf(message.params.size() != 1, message);
        String reason = message.params.get(0);
        listener.onUserQuit(message.nick, message.user, message.host, reason);
    }
}
