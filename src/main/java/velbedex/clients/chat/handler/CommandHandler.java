/*
 * Contract for turning one parsed IRC message of a known kind into listener callbacks.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public interface CommandHandler {
    void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage;
}
