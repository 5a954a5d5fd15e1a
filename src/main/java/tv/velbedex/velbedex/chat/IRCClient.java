/*
 * Wraps a native chat object, held as a handle in nativeObject, and forwards room setup, start,
 * send, stop and release to it. Calls run in order setIrcRoom, startIrc, any number of
 * sendIrcChatMsg, stopIrc, and finally releaseChat, which resets the handle to 0. The native side
 * calls back into onChatMessage and onIrcError; messages reach the listener as list items stamped
 * with the current time, and connection errors are reported to it. Integer codes from native code
 * map to the enums by position, so enum order must match the native side.
 */
package tv.velbedex.velbedex.chat;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IRCClient {
    private static final Logger logger = LoggerFactory.getLogger(IRCClient.class);

    static {
        // The native methods below bind to this library, loaded once when the class is
        // initialized.
        System.loadLibrary("Native");
    }

    /**
     * Static, so the port index chosen by one client is the one every client starts on next.
     */
    private static int portCnt = 0;
    private static final int[] portArr = new int[] { 6667, 8076 };

    private volatile long nativeObject;

    private String server;
    private String room;

    private OnChatMessageListener msgListener = null;

    /**
     * Position matters: sendIrcChatMsg maps the native return value by ordinal, so 4 means
     * IRCChatMessageSentSuccessfully.
     */
    public enum IRCChatMessageSendResult {
        IRCChatConnectionError,         ///< the IRC connection error occured
        IRCChatNotConnectedYet,         ///< the IRC connection is not established successfully yet
        IRCChatMessageIsNull,           ///< the IRC message is NULL
        IRCChatNotJoinedChannelYet,     ///< user hasn't joined the channel (nickname hasn't been set) yet
        IRCChatMessageSentSuccessfully  ///< IRC message has been sent successfully
    }

    private native long createNativeChat();

    private native void setIrcNative(long nativeObject, String server, String room);
    private native void startIrcNative(long nativeObject, String user, String pwd, int port);
    private native int  sendIrcChatMsgNative(long nativeObject, String user, String pwd, String msg);
    private native void stopIrcNative(long nativeObject);
    private native void releaseNativeChat(long nativeObject);

    public IRCClient(OnChatMessageListener messageListener) {
        msgListener = messageListener;
        nativeObject = createNativeChat();
    }

    public synchronized void setIrcRoom(String ircserver, String ircroom) {
        logger.debug("setIrc, {}: {}", ircserver, ircroom);
        server = ircserver;
        room = ircroom;

        setIrcNative(nativeObject, server, room);
    }

    private String user = null;
    private String pwd = null;
    private boolean isStarted = false;
    public synchronized void startIrc(String username, String password) {
        logger.debug("startIrc, {}", username);
        // Ends any running session first so a repeated start does not leave the old one open; the
        // credentials are kept for sending and for restarts.
        stopIrc();
        user = username;
        pwd = password;
        startIrcNative(nativeObject, user, pwd, portArr[portCnt]);
        isStarted = true;
    }

    /**
     * Something went wrong with the last port, try another.
     */
    public synchronized void restartIrcOnOtherPort() {
        // portCnt is shared across instances, so the class lock guards it where the instance lock
        // would not; the index goes 0 to 1 and 1 back to 0.
        synchronized (IRCClient.class) {
            portCnt = (portCnt + 1) % portArr.length;
        }
        startIrc(user, pwd);
    }

    public IRCChatMessageSendResult sendIrcChatMsg(String msg) {
        logger.debug("sendIrcChatMsg, {}: {}", user, msg);
        // If the chat was never started, ret stays 0 and the result is IRCChatConnectionError
        // without a native call.
        int ret = 0;
        synchronized (this) {
            if (isStarted) {
                ret = sendIrcChatMsgNative(nativeObject, user, pwd, msg);
            }
        }
        if (ret >= IRCChatMessageSendResult.values().length) {
            logger.error("sendIrcChatMsg: Missing value from IRCChatMessageSendResult enum. Sync with native please. Value: {}.", ret);
        }

        // Negative or too large codes also become IRCChatConnectionError.
        return (ret < 0 || ret >= IRCChatMessageSendResult.values().length) ?
                IRCChatMessageSendResult.IRCChatConnectionError : IRCChatMessageSendResult.values()[ret];
    }

    public synchronized void stopIrc() {
        if (isStarted) {
            stopIrcNative(nativeObject);
            isStarted = false;
        }
    }

    public synchronized void releaseChat() {
        logger.debug("releaseChat");
        stopIrc();
        // The listener is cleared before the native release, so callbacks arriving later are
        // dropped by the null checks.
        msgListener = null;
        releaseNativeChat(nativeObject);
        nativeObject = 0;
    }

    public synchronized void onChatMessage(String message, String username) {
        logger.debug("onChatMessage, {}: {}", username, message);

        if(msgListener != null)
        {
            // The timestamp is the device clock in whole seconds since the epoch.
            msgListener.onChatMessage(new ChatMessageListItemData(username, null, null, false, null, Calendar.getInstance().getTimeInMillis()/1000, message, -1, false));
        }
    }

    enum IRCerror {
        IRCConnectionError,
        IRCAuthenticationError,
        IRCNicknameAlreadyTakenError,
        IRCRoomJoinError
    };

    /**
     * Codes beyond the enum are only logged, and only a connection error is passed on; the
     * listener is copied to a local so a concurrent releaseChat cannot null it between the check
     * and the call.
     */
    public void onIrcError(int error){
        if(IRCerror.values().length <= error) {
            logger.error("missing enum IRCError field (sync with native pls) [{}]", error);
        }
        else {
            logger.error("irc error: {}", IRCerror.values()[error].name());
            if (IRCerror.values()[error] == IRCerror.IRCConnectionError) {
                OnChatMessageListener listener = msgListener;
                if (listener != null) {
                    listener.onIRCConnectionError();
                }
            }
        }
    }
}
