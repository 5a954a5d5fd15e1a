/*
 * Hands any PING message straight to the listener without checks.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class PingHandler extends CommandHandlerBase {

    @Override
    public void handleIrcMessage(Message message, IrcListener listener) {
        listener.onPingCommand(message);
    }
}
