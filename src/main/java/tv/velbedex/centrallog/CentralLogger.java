package tv.velbedex.centrallog;

import tv.velbedex.centrallog.message.MessageComponent;

/**
 * Generic interface to the central logger.
 */
public interface CentralLogger {
    /**
     * Builds one message from the given component and hands it on for output.
     */
    public void log(MessageComponent component);
}
