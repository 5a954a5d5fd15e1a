/*
 * Passes every parameter, joined by concatParams, to the listener as a server error, with no
 * checks.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class ErrorHandler extends CommandHandlerBase {

    @Override
    public void handleIrcMessage(Message message, IrcListener listener) {
        listener.onIrcError(message.concatParams());
    }
}
