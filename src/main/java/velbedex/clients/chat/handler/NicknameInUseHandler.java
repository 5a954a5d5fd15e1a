/*
 * Reports a rejected nickname and requires exactly three parameters.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class NicknameInUseHandler extends CommandHandlerBase {

    //    ERR_NICKNAMEINUSE    "<nick> :Nickname is already in use"
    @Override
    public void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage {
        errorIf(message.params.size() != 3, message);
        // Parameter 0 is skipped, and the nick in use and the reason text follow it.
        listener.onNicknameInUse(message.params.get(1), message.params.get(2));
    }
}
