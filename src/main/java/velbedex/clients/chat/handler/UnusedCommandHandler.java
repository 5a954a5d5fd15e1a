/*
 * Catch-all handler keyed on message.command. The listed commands are consumed without any
 * listener call, while the default branch reports the rest through onUnknownCommand, passing the
 * message unchanged.
 */
package velbedex.clients.chat.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velbedex.clients.chat.data.Message;
import velbedex.clients.chat.data.MessageWriter;

/**
 * Accepts commands that need no handling; anything unknown goes to the listener.
 */
public class UnusedCommandHandler extends CommandHandlerBase {
    /**
     * The logger is named after CommandHandler, not this class, so its output appears under that
     * category.
     */
    private static final Logger logger = LoggerFactory.getLogger(CommandHandler.class);

    /**
     * One writer per handler instance, reused across calls.
     */
    private final MessageWriter writer = new MessageWriter();

    @Override
    public void handleIrcMessage(Message message, IrcListener listener) {
        // Switching on a null command throws NullPointerException, so message.command must be set.
        switch (message.command) {

            case RPL_CREATED:
            case RPL_MYINFO:
            case RPL_BOUNCE:
                message.concatParams();
                break;

            case RPL_LUSERCLIENT:
            case RPL_LUSEROP:
            case RPL_LUSERUNKNOWN:
            case RPL_LUSERCHANNELS:
            case RPL_LUSERME:
            case RPL_LOCALUSERS:
            case RPL_GLOBALUSERS:
                message.concatParams();
                break;

            case NAMES:
            case SERVER_HOST:
            case RPL_MOTDSTART:
            case RPL_MOTD:
            case NOTICE:
                message.concatParams();
                break;

            case IGNORED:
                writer.write(message);
                break;

            default:
                listener.onUnknownCommand(message);
        }
    }
}
