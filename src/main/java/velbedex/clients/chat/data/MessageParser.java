/*
 * Parses one IRC line into a Message by matching it whole against a single regular expression
 * assembled from the static pattern pieces below. The named groups in those pieces are stripped
 * before compiling, so the prefix, command and parameters are read back by group number. The
 * prefix yields either a nick with optional user and host or a lone server name, the command is
 * resolved to a Command constant, and parameters split into middle ones and an optional trailing
 * one.
 */
package velbedex.clients.chat.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse IRC message following this EBNF:
 * {@code
 * <message> ::= [':' <prefix> <SPACE> ] <command> <params> <crlf>
 * <prefix> ::= <servername> | <nick> [ '!' <user> ] [ '@' <host> ]
 * <command> ::= <letter> { <letter> } | <number> <number> <number>
 * <SPACE> ::= ' ' { ' ' }
 * <params> ::= <SPACE> [ ':' <trailing> | <middle> <params> ]
 *
 * <middle> ::= <Any *non-empty* sequence of octets not including SPACE or NUL or CR or LF, the first of which may not be ':'>
 * <trailing> ::= <Any, possibly *empty*, sequence of octets not including NUL or CR or LF>
 *
 * <crlf> ::= CR LF
 * }
 */
public class MessageParser {

   /**
    * The whole string must match, so a line still carrying its CR LF ending fails and raises
    * ParseException.
    */
   public Message parse(String message) {
      Matcher matcher = createMatcher(MESSAGE, message);
      if (!matcher.matches()) {
         throw parseError("Invalid message: [%s]", message);
      }

      Prefix prefix = parsePrefix(matcher);
      Command command = parseCommand(matcher);
      List<String> paramsList = parseParams(matcher);

      return new Message(prefix.nick, prefix.user, prefix.host, command, Collections.unmodifiableList(paramsList));
   }

// -------------------------- OTHER METHODS --------------------------

   private Matcher createMatcher(String regexp, String message) {
      // Removing each "?<NAME>" turns a named group into a plain capturing group numbered by its
      // opening parenthesis: 4 nick, 6 user, 8 host, 9 server, 10 command, 13 middle params, 16
      // trailing param.
      regexp = regexp.replaceAll("\\?<[A-Z]+>", "");
      Pattern pattern = Pattern.compile(regexp);
      return pattern.matcher(message);
   }

   /**
    * A server prefix comes back with only host set. For ":irc.host.net 001 me" the nick branch
    * stops at the dot, so the server branch matches and host is "irc.host.net"; a server name
    * without dots matches the nick branch instead.
    */
   private Prefix parsePrefix(Matcher matcher) {
      Prefix prefix;
      String nick = matcher.group(4);
      if (nick != null) {
         String user = matcher.group(6);
         String host = matcher.group(8);
         prefix = new Prefix(nick, user, host);
      } else {
         String server = matcher.group(9);
         if (server != null) {
            prefix = new Prefix(null, null, server);
         } else {
            prefix = new Prefix(null, null, null);
         }
      }
      return prefix;
   }

   private Command parseCommand(Matcher matcher) {
      String text = matcher.group(10);
      // Three digits are looked up by code and anything else by exact enum name, so "315" gives
      // WHO_END, "PRIVMSG" gives PRIVMSG, and "privmsg" or "CAP" gives IGNORED.
      return text.matches(THREEDIGITS) ? parseCommandByValue(text) : parseCommandByName(text);
   }

   private Command parseCommandByName(String text) {
      Command command;
      try {
         command = Command.valueOf(text);
      }
      catch (IllegalArgumentException e) {
         command = Command.IGNORED;
      }
      return command;
   }

   private Command parseCommandByValue(String value) {
      for (Command candidate : Command.values()) {
         if (candidate.value.equals(value)) {
            return candidate;
         }
      }
      return Command.IGNORED;
   }

   private List<String> parseParams(Matcher matcher) {
      List<String> result = new ArrayList<String>();
      String nonTrailing = matcher.group(13);
      if (nonTrailing != null) {
         // Each middle param follows exactly one space and contains none, so trimming and
         // splitting on single spaces recovers them: " #c +o" gives ["#c", "+o"].
         String[] nontrailings = nonTrailing.trim().split(" ");
         result.addAll(Arrays.asList(nontrailings));
      }
      String trailing = matcher.group(16);
      // TRAILINGPARAM may be empty, so a line ending in " :" gives an empty last param.
      if (trailing != null) {
         result.add(trailing);
      }
      return result;
   }

   private ParseException parseError(String format, Object ... args) {
      String msg = String.format(format, args);
      return new ParseException(msg);
   }

// -------------------------- INNER CLASSES --------------------------

   public static final class ParseException extends RuntimeException {
      public ParseException(String message) {
         super(message);
      }
   }

   static class Prefix {
      Prefix(String nick, String user, String host) {
         this.nick = nick;
         this.user = user;
         this.host = host;
      }

      final String nick;
      final String user;
      final String host;

      public final boolean equals(Object o) {
         if (this == o) return true;
         if (!(o instanceof Prefix)) return false;

         Prefix prefix = (Prefix) o;

         if (nick != null ? !nick.equals(prefix.nick) : prefix.nick != null)
            return false;
         if (user != null ? !user.equals(prefix.user) : prefix.user != null)
            return false;
         if (host != null ? !host.equals(prefix.host) : prefix.host != null)
            return false;

         return true;
      }

      public final int hashCode() {
         int result;
         result = (nick != null ? nick.hashCode() : 0);
         result = 31 * result + (user != null ? user.hashCode() : 0);
         result = 31 * result + (host != null ? host.hashCode() : 0);
         return result;
      }
   }

// -------------------------- STATIC FIELDS --------------------------

   static final String NICK = "[a-zA-Z_][a-zA-Z0-9\\-\\[\\]\\\\`\\^{}_|]*";
   private static final String USER = "[^\\s]+?";
   private static final String HOST = "[a-zA-Z0-9\\-\\./]+";

   /**
    * The nick branch is tried first; the server branch is reached only when the nick branch cannot
    * be followed by the space that ends the prefix.
    */
   private static final String PREFIX = String.format("((?<NICK>%s)(!(?<USER>%s))?(@(?<HOST>%s))?|(?<SERVER>%s))",
         NICK, USER, HOST, HOST);

   private static final String ALPHABETICAL = "[a-zA-Z]+";
   private static final String THREEDIGITS = "[0-9]{3}";

   private static final String COMMAND = ALPHABETICAL + "|" + THREEDIGITS;

   /**
    * A middle param cannot start with ':', which is what marks the trailing param.
    */
   static final String PARAM = "[^: \\000\\r\\n][^ \\000\\r\\n]*";
   static final String TRAILINGPARAM = "[^\\000\\r\\n]*";

   /**
    * Allows one optional space at the end, after the params.
    */
   static final String PARAMS = String.format("((?<NONTRAILINGS>( %s)+)?( :(?<TRAILING>%s))?)? ?",
         PARAM, TRAILINGPARAM);

   private static final String MESSAGE = String.format("(:(?<PREFIX>%s) )?(?<COMMAND>%s)(?<PARAMS>%s)?",
         PREFIX, COMMAND, PARAMS);

}
