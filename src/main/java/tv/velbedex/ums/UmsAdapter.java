package tv.velbedex.ums;

/**
 * UmsClient sets the URL in its constructor, and again after a cluster switch or a connection
 * error, before the next connect.
 */
public interface UmsAdapter {
    /**
     * Connect to the URL specified in {@link UmsAdapter#setUmsUrlForHost(String)} and call the passed
     * listener instance on changes.
     * @param listener the notifer
     */
    void connect(final AdapterListener listener);

    /**
     * Specify the URL to connect to
     * in a subclass specific way.
     */
    UmsAdapter setUmsUrlForHost(final String umsHost);

    public interface AdapterListener {
        /**
         * UmsClient stores this connection and sends its Connect message on it at once.
         */
        public void onConnectionOpened(final UmsConnection connection);

        /**
         * Called when the websocket stops.
         */
        public void onDisconnected();

        /**
         * Called when the websocket stops due to an error.
         */
        public void onConnectionError();

        /**
         * Called when the websocket is connected.
         */
        public void onConnected();

        public void onMessage(final InboundUmsMessage message);

        public void onMessageParseError(final String message, final Exception e);
    }
}
