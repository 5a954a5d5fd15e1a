/*
 * Runs one chat session over an OkioConnection. A ChatReader thread reads lines, the StreamParser
 * turns each line into IrcListener callbacks on this class, and those callbacks keep our own user
 * and the channel member list up to date and forward messages to the ChatListener. One
 * MessageWriter turns every outgoing command into text, which is queued on the same single-thread
 * executor that delivers reader callbacks, so writes and callbacks run one at a time in order. The
 * connected flag gates every write; it is set in onConnected and cleared in onDisconnected. Login
 * then goes USER/NICK/PASS, WHO request after the message of the day, and JOIN after the WHO list
 * ends.
 */
package velbedex.clients.chat.client;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velbedex.clients.chat.ChatClient;
import velbedex.clients.chat.ChatListener;
import velbedex.clients.chat.data.Channel;
import velbedex.clients.chat.data.Command;
import velbedex.clients.chat.data.InternalUser;
import velbedex.clients.chat.data.Message;
import velbedex.clients.chat.data.MessageWriter;
import velbedex.clients.chat.data.User;
import velbedex.clients.chat.data.WhoReply;
import velbedex.clients.chat.handler.InvalidChatMessage;
import velbedex.clients.chat.handler.IrcListener;
import velbedex.clients.chat.network.Connection;
import velbedex.clients.chat.network.OkioConnection;

public class ChatClientImpl implements ChatClient, ChatReader.ChatReaderListener, IrcListener {
    private final static Logger logger = LoggerFactory.getLogger(ChatClientImpl.class);
    /**
     * Written on the executor thread; volatile so that isConnected on caller threads sees the
     * latest value.
     */
    private volatile boolean connected;

    /**
     * Held while a queued line is written and while onConnected sends its login commands and sets
     * connected.
     */
    private final Object sendLock = new Object();
    private final MessageWriter writer = new MessageWriter();

    private final User user;
    private final Channel channel;
    private final String sessionId;

    private ChatListener listener;

    private final Connection connection;
    private ExecutorService executor;
    private final ChatReader reader;
    private final StreamParser parser;


    public ChatClientImpl(String hostname, int port, User user, Channel channel, String sessionId, ChatListener listener) {
        this.user = user;
        this.channel = channel;
        this.sessionId = sessionId;
        this.listener = listener == null ? new DummyListener() : listener;
        connection = new OkioConnection(hostname, port);
        // One thread for both reader callbacks and outgoing writes, so a command queued from
        // inside a callback runs only after that callback returns.
        executor = Executors.newSingleThreadExecutor();
        reader = new ChatReader(connection, this, executor);
        parser = new StreamParser(this, channel);

    }

    /**
     * A null listener is replaced by an inline no-op that still logs fatal errors, so listener is
     * never null.
     */
    public void setListener(ChatListener listener) {
        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = new ChatListener() {
                public void onConnected() {
                }

                public void onMessage(String nick, String msg) {
                }

                public void onDirectMessage(String from, String msg) {
                }

                public void onDisconnected() {
                }

                public void onError(String errorCode) {
                }

                public void onFatalError(Exception e) {
                    ChatClientImpl.logger.error("Fatal error with exception.", e);
                }
            };
        }

    }

    public void connect() {
        reader.connect();
    }

    /**
     * Runs on the executor, so the USER, NICK and optional PASS lines queued here are written
     * after this method returns, when connected is already true and the check in sendCommand lets
     * them through.
     */
    public void onConnected() {
        synchronized (sendLock) {
            // USER parameters are, in order, the user name, "0", "*" and the real name.
            sendCommand(Command.USER, user.name, "0", "*", user.realName);
            sendCommand(Command.NICK, new String[]{user.nick});
            if (sessionId != null) {
                // Skipped when no session id was set; for example, session id abc is sent as PASS
                // session_id:abc.
                sendCommand(Command.PASS, new String[]{String.format("session_id:%s", sessionId)});
            }

            connected = true;

            listener.onConnected();
        }

    }

    /**
     * Lines the parser cannot read come back as non-fatal onError calls; only InvalidChatMessage
     * reaches onFatalError.
     */
    public void onLineRead(String line) {
        try {
            parser.parseLine(line);
        } catch (InvalidChatMessage e) {
            e.getMessage();
            this.listener.onFatalError(e);
        }

    }


    public void onConnectionError(IOException exception) {
        exception.getMessage();
        listener.onFatalError(exception);
    }

    public void onDisconnected() {
        connected = false;
        this.listener.onDisconnected();
    }

    /**
     * Echoes the text to the listener as our own message right away and returns true without
     * waiting for the queued write, which is dropped if not connected.
     */
    public boolean sendMessage(String msg) {
        sendCommand(Command.PRIVMSG, new String[]{channel.nameWithHash(), msg});
        this.listener.onMessage(user.nick, msg);
        return true;
    }

    public boolean sendDirectMessage(String to, String msg) {
        sendCommand(Command.PRIVMSG, new String[]{to, msg});
        this.listener.onDirectMessage(user.nick, msg);
        return true;
    }

    /**
     * Only queues QUIT; connected stays true until onDisconnected is called.
     */
    public void disconnect() {
        sendCommand(Command.QUIT, new String[0]);
    }

    public boolean isConnected() {
        return connected;
    }

    public void onUserNickChanged(String nickname) {
        user.nick = nickname;
    }

    public void onUserHostChanged(String hostname) {
        user.host = hostname;
    }

    public void onChannelModeSet(String channelName, String modeStr) {
    }

    /**
     * Answers a server PING with a PONG carrying the same parameters.
     */
    public void onPingCommand(Message msg) {
        sendCommand(new Message(Command.PONG, msg.params));
    }

    /**
     * Requests the WHO list of the configured channel; onWhoReplyEnd then joins it.
     */
    public void onMotdCommand(Channel channel) {
        sendCommand(new Message(Command.WHO, new String[]{channel.nameWithHash()}));
    }

    /**
     * Only a mode whose first argument equals our current nick updates our own stored mode.
     */
    public void onUserModeSet(String modeStr, String params) {
        if (modeStr.equals(this.user.nick)) {
            user.mode = params;
        }

    }

    /**
     * The first JOIN under our own nick while our host is unknown records that host. After that,
     * joins by other nicks on our channel add them to the member list, and later joins under our
     * own nick are ignored.
     */
    public void onUserJoined(String nickname, String realName, String hostname, String host) {
        if (this.user.host != null || !nickname.equals(this.user.nick)) {
            if (!nickname.equals(this.user.nick) && host.equals(channel.name)) {
                User user = new InternalUser(nickname, realName, null);
                user.host = hostname;
                channel.addUser(user);
            }
        } else {
            this.user.host = hostname;
        }

    }

    /**
     * Removes the nick from the member list unless the second name equals our user name or the
     * channel differs from ours.
     */
    public void onUserLeft(String nickname, String nick, String realName, String hostname, String host) {
        if (!nick.equals(this.user.name) && hostname.equals(channel.name)) {
            channel.removeUser(nickname);
        }

    }

    /**
     * Same as onUserLeft, but with no channel check, since a quit is not tied to a channel.
     */
    public void onUserQuit(String nickname, String nick, String realName, String message) {
        if (!nick.equals(this.user.name)) {
            channel.removeUser(nickname);
        }

    }

    /**
     * Only WHO replies addressed to our nick add members, copying their host and mode.
     */
    public void onWhoReply(WhoReply reply) {
        if (reply.receiver.equals(this.user.nick)) {
            User user = new InternalUser(reply.nick, reply.name, reply.realName);
            user.host = reply.host;
            user.mode = reply.mode;
            channel.addUser(user);
        }

    }

    /**
     * The end of the WHO list triggers the JOIN, so the member list is filled before we join; the
     * channel argument is ignored and the configured channel is always joined.
     */
    public void onWhoReplyEnd(String from, String to, String channel) {
        sendCommand(new Message(Command.JOIN, new String[]{this.channel.nameWithHash()}));
    }

    public void onNamesReply(String flags, String secrecy, String[] names) {
    }

    public void onNamesReplyEnd(String from, String to, String channelName) {
    }

    /**
     * Only the incoming name is lowercased, so a match needs channel.name already in lower case.
     */
    public void onChannelMessage(String from, String channel, String content) {
        Object[] args = new Object[]{channel, from, content};
        if (channel.toLowerCase().equals(this.channel.name)) {
            this.listener.onMessage(from, content);
        }

    }

    /**
     * Direct messages addressed to any other nick are dropped.
     */
    public void onDirectMessage(String from, String to, String content) {
        Object[] args = new Object[]{from, to, content};
        if (to.equals(this.user.nick)) {
            this.listener.onDirectMessage(from, content);
        }

    }

    /**
     * Retries with a random suffix on baseNick rather than the current nick, so suffixes never
     * pile up; for example, bob becomes bob-1 through bob-9999.
     */
    public void onNicknameInUse(String nickname, String message) {
        user.nick = NickRandomizer.apply(user.baseNick);
        sendCommand(Command.NICK, new String[]{user.nick});
    }

    public void onUnknownCommand(Message msg) {
        (new MessageWriter()).write(msg);
    }

    public void onIrcError(String errorCode) {
        listener.onError(errorCode);
    }

    public void onParseError(String line) {
        listener.onError(line);
    }

    /**
     * Overload chain: the varargs become a list, then a Message, then text via the shared writer,
     * and that text is finally queued.
     */
    private void sendCommand(Command command, final String... params) {
        this.sendCommand(command, Arrays.asList(params));
    }

    private void sendCommand(Command command, List<String> params) {
        this.sendCommand(new Message(command, params));
    }

    private void sendCommand(Message msg) {
        this.sendCommand(writer.write(msg));
    }

    /**
     * Each line is written on the executor under sendLock and silently dropped when not connected;
     * a write failure is reported as a fatal error to whichever listener is current when it runs.
     */
    private void sendCommand(final String data) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    synchronized (sendLock) {
                        if (connected) {
                            connection.writeLine(data);
                        }
                    }
                } catch (IOException e) {
                    e.getMessage();
                    e.printStackTrace();
                    ChatClientImpl.this.listener.onFatalError(e);
                }

            }
        });
    }
}
