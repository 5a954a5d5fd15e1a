/*
 * Turns each raw server line into a Message with MessageParser and hands it to the CommandHandler
 * registered for its command, passing along the IrcListener that the handlers call back. The
 * handler table is built once per instance in the constructor. Commands with no entry go to a new
 * UnusedCommandHandler. Lines that fail to parse are logged and reported through onParseError
 * instead of being thrown, so one bad line does not stop the stream.
 */
package velbedex.clients.chat.client;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velbedex.clients.chat.data.Channel;
import velbedex.clients.chat.data.Command;
import velbedex.clients.chat.data.Message;
import velbedex.clients.chat.data.MessageParser;
import velbedex.clients.chat.handler.CommandHandler;
import velbedex.clients.chat.handler.EndOfNamesHandler;
import velbedex.clients.chat.handler.EndOfWhoHandler;
import velbedex.clients.chat.handler.ErrorHandler;
import velbedex.clients.chat.handler.InvalidChatMessage;
import velbedex.clients.chat.handler.IrcListener;
import velbedex.clients.chat.handler.JoinHandler;
import velbedex.clients.chat.handler.ModeHandler;
import velbedex.clients.chat.handler.MotdHandler;
import velbedex.clients.chat.handler.NamesReplyHandler;
import velbedex.clients.chat.handler.NicknameInUseHandler;
import velbedex.clients.chat.handler.PartHandler;
import velbedex.clients.chat.handler.PingHandler;
import velbedex.clients.chat.handler.PrivMsgHandler;
import velbedex.clients.chat.handler.UnusedCommandHandler;
import velbedex.clients.chat.handler.WelcomeHandler;
import velbedex.clients.chat.handler.WhoReplyHandler;

final class StreamParser {
    private final static Logger logger = LoggerFactory.getLogger(StreamParser.class);
    private final MessageParser parser = new MessageParser();
    private final IrcListener client;
    private final Channel channel;
    private final Map<Command, CommandHandler> handlers;

    public StreamParser(IrcListener client, Channel channel) {
        this.client = client;
        this.channel = channel;
        this.handlers = this.createHandlers();
    }

    /**
     * One handler per command key; both end-of-MOTD and no-MOTD map to a MotdHandler given the
     * channel, so the same step follows whether or not the server sends a message of the day.
     */
    private Map<Command, CommandHandler> createHandlers() {
        Map<Command, CommandHandler> handlers = new HashMap<>();
        handlers.put(Command.PING, new PingHandler());
        handlers.put(Command.WELCOME, new WelcomeHandler());
        handlers.put(Command.MODE, new ModeHandler());
        handlers.put(Command.PRIVMSG, new PrivMsgHandler());
        handlers.put(Command.RPL_ENDOFMOTD, new MotdHandler(this.channel));
        handlers.put(Command.ERR_NOMOTD, new MotdHandler(this.channel));
        handlers.put(Command.ERROR_NICKNAME_ALREADY_IN_USE, new NicknameInUseHandler());
        handlers.put(Command.JOIN, new JoinHandler());
        handlers.put(Command.PART, new PartHandler());
        handlers.put(Command.NAMES_LIST, new WhoReplyHandler());
        handlers.put(Command.WHO_END, new EndOfWhoHandler());
        handlers.put(Command.NAMES, new NamesReplyHandler());
        handlers.put(Command.NAMES_END, new EndOfNamesHandler());
        handlers.put(Command.ERROR, new ErrorHandler());
        return handlers;
    }

    /**
     * Null lines are ignored. InvalidChatMessage can only come from a handler; a
     * MessageParser.ParseException is caught, logged and reported with its message wrapped as
     * [->...<-], and then the method returns.
     */
    public final void parseLine(String line) throws InvalidChatMessage {
        if (line != null) {
            Message msg;
            try {
                msg = this.parser.parse(line);
            } catch (MessageParser.ParseException e) {
                logger.error("Error at line parsing", e);
                this.client.onParseError(String.format("Error at line parsing: [->%s<-]", e.getMessage()));
                return;
            }


            // Map lookup by the parsed command; a fresh UnusedCommandHandler is created for every
            // unmatched line.
            CommandHandler handler = handlers.get(msg.command);
            if (handler != null) {
                handler.handleIrcMessage(msg, this.client);
            } else {
                (new UnusedCommandHandler()).handleIrcMessage(msg, this.client);
            }

        }
    }

}
