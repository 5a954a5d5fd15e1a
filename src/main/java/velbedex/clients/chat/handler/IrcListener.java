/*
 * Callbacks that the command handlers fire once their checks pass. Where a handler parses a
 * channel, the name arrives without its leading '#' or '&'.
 */
package velbedex.clients.chat.handler;

import velbedex.clients.chat.data.Channel;
import velbedex.clients.chat.data.Message;
import velbedex.clients.chat.data.WhoReply;

public interface IrcListener {

    /**
     * @see NamesReplyHandler
     */
    void onNamesReply(String nick, String channel, String[] names);

    /**
     * @see EndOfNamesHandler
     */
    void onNamesReplyEnd(String nick, String channel, String message);

    /**
     * @see WhoReplyHandler
     */
    void onWhoReply(WhoReply whoReply);

    /**
     * @see EndOfWhoHandler
     */
    void onWhoReplyEnd(String nick, String channel, String message);

    /**
     * @see PrivMsgHandler
     */
    void onChannelMessage(String nick, String channel, String text);

    /**
     * ModeHandler fires this when the MODE target starts with neither '#' nor '&'.
     */
    void onUserModeSet(String nick, String mode);

    /**
     * @see PrivMsgHandler
     */
    void onDirectMessage(String nick, String recipient, String text);

    /**
     * @see JoinHandler
     */
    void onUserJoined(String nick, String user, String host, String channel);

    void onUserNickChanged(String nick);

    /**
     * @see PartHandler
     */
    void onUserLeft(String nick, String user, String host, String channel, String reason);

    /**
     * @see QuitHandler
     */
    void onUserQuit(String nick, String user, String host, String reason);

    /**
     * @see MotdHandler
     */
    void onMotdCommand(Channel channel);

    /**
     * @see NicknameInUseHandler
     */
    void onNicknameInUse(String nick, String reason);

    /**
     * ErrorHandler passes all parameters here, joined into one string.
     */
    void onIrcError(String error);

    void onUserHostChanged(String host);

    /**
     * ModeHandler passes the target with its first character, '#' or '&', removed.
     */
    void onChannelModeSet(String channel, String mode);

    void onParseError(String value);

    /**
     * UnusedCommandHandler reaches this for any command its switch does not list.
     */
    void onUnknownCommand(Message message);

    /**
     * PingHandler passes the unmodified message here.
     */
    void onPingCommand(Message message);
}
