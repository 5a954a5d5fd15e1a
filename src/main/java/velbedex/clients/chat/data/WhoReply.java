/*
 * Immutable holder of the string fields and integer hop count of one reply line, all set once by
 * the constructor. Equality and hashing cover every field, with two null strings counted as equal,
 * so equal replies hash alike and can serve as set or map keys.
 */
package velbedex.clients.chat.data;

public class WhoReply {
   public WhoReply(String receiver, String channel, String name, String host, String server, String nick, String mode, int hopCount, String realName) {
      this.receiver = receiver;
      this.channel = channel;
      this.name = name;
      this.host = host;
      this.server = server;
      this.nick = nick;
      this.mode = mode;
      this.hopCount = hopCount;
      this.realName = realName;
   }

   public final String receiver;
   public final String channel;
   public final String name;
   public final String host;
   public final String server;
   public final String nick;
   public final String mode;
   public final int hopCount;
   public final String realName;

   /**
    * Compares the hop count first, then each string null-safely; the order differs from the
    * constructor, but all nine fields are checked.
    */
   public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof WhoReply)) return false;

      WhoReply whoReply = (WhoReply) o;

      if (hopCount != whoReply.hopCount) return false;
      if (channel != null ? !channel.equals(whoReply.channel) : whoReply.channel != null)
         return false;
      if (host != null ? !host.equals(whoReply.host) : whoReply.host != null)
         return false;
      if (mode != null ? !mode.equals(whoReply.mode) : whoReply.mode != null)
         return false;
      if (name != null ? !name.equals(whoReply.name) : whoReply.name != null)
         return false;
      if (nick != null ? !nick.equals(whoReply.nick) : whoReply.nick != null)
         return false;
      if (realName != null ? !realName.equals(whoReply.realName) : whoReply.realName != null)
         return false;
      if (receiver != null ? !receiver.equals(whoReply.receiver) : whoReply.receiver != null)
         return false;
      if (server != null ? !server.equals(whoReply.server) : whoReply.server != null)
         return false;

      return true;
   }

   /**
    * Folds the fields in constructor order with multiplier 31, where a null string adds 0: with
    * every string null and hopCount 1, the result is 31.
    */
   public final int hashCode() {
      int result;
      result = (receiver != null ? receiver.hashCode() : 0);
      result = 31 * result + (channel != null ? channel.hashCode() : 0);
      result = 31 * result + (name != null ? name.hashCode() : 0);
      result = 31 * result + (host != null ? host.hashCode() : 0);
      result = 31 * result + (server != null ? server.hashCode() : 0);
      result = 31 * result + (nick != null ? nick.hashCode() : 0);
      result = 31 * result + (mode != null ? mode.hashCode() : 0);
      result = 31 * result + hopCount;
      result = 31 * result + (realName != null ? realName.hashCode() : 0);
      return result;
   }
}
