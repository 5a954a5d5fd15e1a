/*
 * Holds one IRC message in final fields: the optional prefix parts nick, user and host, a command
 * and its parameters; MessageParser builds these and MessageWriter turns them back into text.
 */
package velbedex.clients.chat.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Message {
   public Message(Command command, String ... params) {
      // Arrays.asList views the varargs array without copying it, and the unmodifiable wrapper
      // blocks changes made through this list.
      this(command, Collections.unmodifiableList(Arrays.asList(params)));
   }

   /**
    * Every prefix part is left null, so MessageWriter writes no prefix; the list is stored as
    * given, so a mutable list passed here can still change afterward.
    */
   public Message(Command command, List<String> params) {
      this(null, null, null, command, params);
   }

   public Message(String nick, String user, String host, Command command, String ... params) {
      this(nick, user, host, command, Collections.unmodifiableList(Arrays.asList(params)));
   }

   public Message(String nick, String user, String host, Command command, List<String> params) {
      this.nick = nick;
      this.user = user;
      this.host = host;
      this.command = command;
      this.params = params;
   }

   public final String nick;
   public final String user;
   public final String host;
   public final Command command;
   public final List<String> params;

   /**
    * Returns null rather than throwing when there are no parameters; lastParam behaves the same
    * way.
    */
   public String firstParam() {
      return params.isEmpty() ? null : params.get(0);
   }

   public String lastParam() {
      int size = params.size();
      return size == 0 ? null : params.get(size - 1);
   }

   /**
    * Joins all but the last parameter, each followed by a space, and puts ':' before the last:
    * ["#c", "hi there"] gives "#c :hi there", ["x"] gives ":x", and an empty list gives null.
    */
   public String concatParams() {
      if (!params.isEmpty()) {
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < params.size() - 1; ++i) {
            sb.append(params.get(i)).append(' ');
         }
         sb.append(':').append(params.get(params.size() - 1));
         return sb.toString();
      }
      return null;
   }

   public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Message)) return false;

      Message message = (Message) o;

      if (nick != null ? !nick.equals(message.nick) : message.nick != null)
         return false;
      if (user != null ? !user.equals(message.user) : message.user != null)
         return false;
      if (host != null ? !host.equals(message.host) : message.host != null)
         return false;
      // Enum constants are singletons, so comparing identity is enough here.
      if (command != message.command) return false;
      if (params != null ? !params.equals(message.params) : message.params != null)
         return false;

      return true;
   }

   public final int hashCode() {
      int result;
      result = (nick != null ? nick.hashCode() : 0);
      result = 31 * result + (user != null ? user.hashCode() : 0);
      result = 31 * result + (host != null ? host.hashCode() : 0);
      result = 31 * result + (command != null ? command.hashCode() : 0);
      result = 31 * result + (params != null ? params.hashCode() : 0);
      return result;
   }
}
