package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Message;

public class WelcomeHandler extends CommandHandlerBase {

    /**
     * RPL_WELCOME
     * Parameters: <nick> :Welcome to the Internet Relay Network <nick>!<user>@<host>
     */
    @Override
    public void handleIrcMessage(Message message, IrcListener listener) throws InvalidChatMessage {
        // The first parameter is the nick the server registered us under.
        errorIf(message.params.isEmpty(), message);
        listener.onUserNickChanged(message.params.get(0));
    }
}
