/*
 * The callback contract through which SocketAdapter reports connection, message, disconnect,
 * decode-failure and connection-error events.
 */
package tv.velbedex.android.chat2.internal.core;

import tv.velbedex.android.chat2.api.message.InboundMessage;

public interface SocketAdapterListener {

    void onConnected();

    void onMessage(InboundMessage message);

    void onDisconnected();

    void onMessageDecodeError(Exception e);

    void onConnectionError(Exception ex);
}
