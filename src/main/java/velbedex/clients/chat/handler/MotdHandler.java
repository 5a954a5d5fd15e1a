/*
 * Fires the MOTD callback with the Channel given at construction and ignores the message's
 * content.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Channel;
import velbedex.clients.chat.data.Message;

public class MotdHandler extends CommandHandlerBase {
    /**
     * The same instance is passed on every call.
     */
    private final Channel channel;

    public MotdHandler(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void handleIrcMessage(Message message, IrcListener listener) {
        listener.onMotdCommand(channel);
    }
}
