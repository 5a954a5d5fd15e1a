/*
 * Lists five kinds of RTMP connection event, Unknown among them.
 */
package velbedex.bc.rtmp;

public enum RTMPEvent {
    ConnectionError, ConnectionRejected, CommunicationError, ConnectionSuccess, Unknown
}
