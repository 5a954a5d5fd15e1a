/*
 * Shared checks for the handlers, where any failed check throws InvalidChatMessage built from the
 * whole message.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public abstract class CommandHandlerBase implements CommandHandler {

    /**
     * Needs more than i params and a leading '#', which is removed: "#dev" yields "dev", while
     * "&dev" throws.
     */
    protected final String parseChannel(Message message, int i) throws InvalidChatMessage {
        errorIf(message.params.size() <= i, message);
        String channel = message.params.get(i);
        errorIf(!channel.startsWith("#"), message);
        return channel.substring(1);
    }

    protected final void errorIf(boolean cond, Message message) throws InvalidChatMessage {
        if (cond) {
            throw new InvalidChatMessage(message);
        }
    }
}
