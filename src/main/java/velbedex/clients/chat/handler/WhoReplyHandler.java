/*
 * Parses one WHO reply into a WhoReply, splitting the last parameter into hop count and real name.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;
import velbedex.clients.chat.data.WhoReply;

public class WhoReplyHandler extends CommandHandlerBase {
    /**
     * Command: RPL_WHOREPLY
     * Parameters: <nick> <channel> <user> <host> <server> <nick> <H|G>[*][@|+] :<hopcount> <real name>
     */
    @Override
    public void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage {
        // Exactly eight parameters, and the last holds the hop count and real name.
        errorIf(message.params.size() != 8, message);
        String nick = message.params.get(0);
        String channel = parseChannel(message, 1);
        String user = message.params.get(2);
        String host = message.params.get(3);
        String server = message.params.get(4);
        String nickFlags = message.params.get(5);
        String nickInfo = message.params.get(6);
        String hopcountAndRealName = message.params.get(7);
        // The first space splits them: "0 Jane Doe" gives hop 0 and name "Jane Doe", while "3"
        // alone throws.
        int indexSpace = hopcountAndRealName.indexOf(" ");
        errorIf(indexSpace == -1, message);
        String hopcount = hopcountAndRealName.substring(0, indexSpace);
        // Needs an initial value because the compiler cannot see that errorIf(true, ...) always
        // throws.
        int serverHop = 0;
        try {
            serverHop = Integer.parseInt(hopcount);
        } catch (NumberFormatException e) {
            // A non-numeric hop count such as "x Jane" becomes InvalidChatMessage rather than
            // NumberFormatException.
            errorIf(true, message);
        }
        String realName = hopcountAndRealName.substring(indexSpace + 1);
        WhoReply whoReply = new WhoReply(nick, channel, user, host, server, nickFlags, nickInfo, serverHop, realName);
        listener.onWhoReply(whoReply);
    }
}
