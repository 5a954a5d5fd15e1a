/*
 * Maps IRC wire commands to constants: numeric replies carry their three-digit code as value, word
 * commands use their own name, and from() turns incoming text back into a constant.
 */
package velbedex.clients.chat.data;

/**
 * IRC commands.
 */
public enum Command {
    /**
     * Fallback returned by from() and by the parser for any text that matches no constant.
     */
    IGNORED("000"),
    WELCOME("001"),
    SERVER_HOST("002"),
    RPL_CREATED("003"),
    RPL_MYINFO("004"),
    RPL_BOUNCE("005"),
    RPL_LUSERCLIENT("251"),
    RPL_LUSEROP("252"),
    RPL_LUSERUNKNOWN("253"),
    RPL_LUSERCHANNELS("254"),
    RPL_LUSERME("255"),
    RPL_LOCALUSERS("265"),
    RPL_GLOBALUSERS("266"),
    NO_TOPIC("331"),
    HAVE_TOPIC("332"),
    NAMES("353"),
    NAMES_LIST("352"),
    NAMES_END("366"),
    BANLIST("367"),
    BANLIST_END("368"),

    ERROR_CANNOT_SEND("404"),
    ERROR_NICKNAME_MISSING("431"),
    ERROR_NICKNAME_BAD("432"),
    ERROR_NICKNAME_ALREADY_IN_USE("433"),
    ERROR_CHANNEL_FULL("471"),
    ERROR_CHANNEL_INVITE_ONLY("473"),
    ERROR_CHANNEL_BANNED("474"),
    ERROR_CHANNEL_BAD_KEY("475"),
    ERROR_CHANEEL_NO_MODES ("477"),

    ERR_NOMOTD ("422"),
    RPL_MOTDSTART ("375"),
    RPL_ENDOFMOTD ("376"),
    RPL_MOTD ("372"),
    EXTRA_COMMAND ("851"),
    
    JOIN, MODE, PRIVMSG, TOPIC, NICK,
    PART, QUIT, KICK, NOTICE,
    PING, PONG, USER, WHO, WHO_END("315"), PASS,
    ERROR;

    public final String value;

    Command() {
        this.value = name();
    }

    Command(String text) {
        this.value = text;
    }

    /**
     * Checks each constant in declaration order against both its value and its name: "001" and
     * "WELCOME" both give WELCOME, while "FOO" or null gives IGNORED.
     */
    public static Command from(String text) {
        for (Command command : values()) {
            if (command.value.equals(text) || command.name().equals(text)) {
                return command;
            }
        }
        return IGNORED;
    }
}
