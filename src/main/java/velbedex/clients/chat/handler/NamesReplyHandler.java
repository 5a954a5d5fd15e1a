/*
 * Reports one batch of channel members and requires exactly four parameters.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class NamesReplyHandler extends CommandHandlerBase {

    /**
     * RPL_NAMREPLY         "( "=" / "*" / "@" ) <channel>" :[ "@" / "+" ] <nick>
     * { " " [ "@" / "+" ] <nick> }
     */
    @Override
    public void handleIrcMessage(Message message, IrcListener listener)
            throws InvalidChatMessage
    {
        errorIf(message.params.size() != 4, message);
        // Parameter 1, the type symbol, is skipped, and names keep "@"/"+": "@ann bob" gives
        // ["@ann", "bob"].
        listener.onNamesReply(message.params.get(0), parseChannel(message, 2), message.params.get(3).split(" "));
    }
}
