/*
 * Reports the end of a WHO listing and requires exactly three parameters.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class EndOfWhoHandler extends CommandHandlerBase {

    /**
     * Command: RPL_ENDOFWHO
     * Parameters: <nick> <name> :End of WHO list
     */
    @Override
    public void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage {
        errorIf(message.params.size() != 3, message);
        // Parameter 1 must start with '#', and the channel arrives without it.
        listener.onWhoReplyEnd(message.params.get(0), parseChannel(message, 1), message.params.get(2));
    }
}
