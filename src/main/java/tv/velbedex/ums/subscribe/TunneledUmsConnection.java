package tv.velbedex.ums.subscribe;

import com.google.gson.JsonElement;

import tv.velbedex.ums.OutboundUmsMessage;

/**
 * Connection to a tunnel server, through which subchannels can be connected and messages sent on them.
 */
interface TunneledUmsConnection {

    /**
     * Request the server to subscribe to the given endpoint.
     *
     * @param message UMS connect message
     * @return a subscribeChannelId ID for the channel which can be used in sendUmsMessage for sending messages
     */
    int connectSubChannel(OutboundUmsMessage.Connect message);

    int disconnectSubChannel(int channelId);

    /**
     * Returns whether connection to the tunnel server has been established already.
     *
     * @return Tunnel server connection status.
     */
    boolean isTunnelConnected();

    /**
     * @param subChannelId channel ID as returned by {@link #connectSubChannel}
     * @param payload      message data sent on the subchannel
     */
    void sendUmsMessage(int subChannelId, JsonElement payload);

    /**
     * Callbacks for one tunnel connection, handed in through TunneledUmsConnectionProvider.get.
     */
    interface Listener {

        /**
         * Invoked when our tunnel component had been connected to the tunnel server.
         */
        void onTunnelConnected();

        /**
         * Invoked when our tunnel component has been disconnected from the tunnel server.
         */
        void onTunnelDisconnected();

        void onMessage( InboundSubscribeMessage message );

        void onTunnelError();

    }

    /**
     * Sentinel values. Both are -1, so a bare -1 does not tell which one is meant.
     */
    Integer REQUEST_ID_DONT_CARE = -1;

    Integer SUBCHANNEL_ID_NOT_SET = -1;
}
