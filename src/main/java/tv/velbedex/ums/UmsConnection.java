package tv.velbedex.ums;

/**
 * Provides a channel for bidirectional communication between the client and an UMS server.
 */
public interface UmsConnection {

    /**
     * Sends an {@link OutboundUmsMessage} to the UMS server through the connection.
     *
     * @param message The message to send.
     */
    void send(OutboundUmsMessage message);

    /**
     * Disconnects from the UMS server.
     */
    void disconnect();
}
