package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class EndOfNamesHandler extends CommandHandlerBase {

    /**
     * RPL_ENDOFNAMES       ":End of NAMES list"
     * - Sent after the last RPL NAMREPLY message.
     */
    @Override
    public void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage {
        // Exactly three parameters (nick, '#' channel, trailing text); any other count throws
        // before the listener is called.
        errorIf(message.params.size() != 3, message);
        listener.onNamesReplyEnd(message.params.get(0), parseChannel(message, 1), message.params.get(2));
    }
}
