/*
 * Turns a Message into IRC text: an optional ":nick!user@host " prefix, the command's wire value,
 * then the parameters, with the last always written after " :". No CR LF is appended.
 */
package velbedex.clients.chat.data;

import java.util.List;

public class MessageWriter {

// -------------------------- OTHER METHODS --------------------------

   public String write(Message message) {
      StringBuilder sb = new StringBuilder();
      appendPrefix(sb, message);
      appendCommand(sb, message.command);
      appendParams(sb, message.params);
      return sb.toString();
   }

   private void appendPrefix(StringBuilder sb, Message message) {
      // Only a nick starts a prefix; a message holding just host, as parsed from a server prefix,
      // is written without one.
      if (message.nick != null) {
         sb.append(':').append(message.nick);
         if (message.user != null) {
            sb.append('!').append(message.user);
         }
         if (message.host != null) {
            sb.append('@').append(message.host);
         }
         sb.append(' ');
      }
   }

   private void appendCommand(StringBuilder sb, Command command) {
      sb.append(command.value);
   }

   private void appendParams(StringBuilder sb, List<String> params) {
      if (params.size() != 0) {
         for (int i = 0; i < params.size() - 1; i++) {
            sb.append(' ').append(params.get(i));
         }
         // Example: PRIVMSG with ["#c", "hi"] gives "PRIVMSG #c :hi"; with no params only the
         // command is written.
         sb.append(" :").append(params.get(params.size() - 1));
      }
   }
}
