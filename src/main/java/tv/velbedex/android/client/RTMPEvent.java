package tv.velbedex.android.client;

/**
 * Kinds of RTMP connection and communication events, including Unknown.
 */
public enum RTMPEvent {
    ConnectionError,
    ConnectionRejected,
    CommunicationError,
    ConnectionSuccess,
    Unknown
}
