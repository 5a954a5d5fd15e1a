/*
 * Checked IOException that handlers raise for malformed messages; its text re-serialises the
 * offending message with MessageWriter inside "Invalid IRC message: [...]".
 */
package velbedex.clients.chat.handler;

import java.io.IOException;

import velbedex.clients.chat.data.Message;
import velbedex.clients.chat.data.MessageWriter;

public class InvalidChatMessage extends IOException {

    public InvalidChatMessage(Message message) {
        super(createErrorMessage(message));
    }

    private static String createErrorMessage(Message message) {
        return String.format("Invalid IRC message: [%s]", new MessageWriter().write(message));
    }
}
