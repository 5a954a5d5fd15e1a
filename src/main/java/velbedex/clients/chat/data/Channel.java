/*
 * Models a chat channel by its lowercased name without the leading '#', plus the users in it keyed
 * by nick; from() is the only path to the private constructor.
 */
package velbedex.clients.chat.data;

import java.util.HashMap;
import java.util.Map;

public class Channel {
   /**
    * Keyed by the user's nick at the time of adding; a later change to User.nick keeps the old
    * key, and adding another user with the same nick replaces the first.
    */
   private final Map<String, User> users = new HashMap<String, User>();

   public final String name;

   private Channel(String name) throws IllegalArgumentException {
      if (name.startsWith("#")) {
         throw new IllegalArgumentException("Channel names can't start with #");
      }
      this.name = name.toLowerCase();
   }

   public void addUser(User user) {
      users.put(user.nick, user);
   }

   public User getUser(String nick) {
      return users.get(nick);
   }

   public User removeUser(String nick) {
      return users.remove(nick);
   }

   public String nameWithHash() {
      return String.format("#%s", name);
   }

   /**
    * Strips one leading '#': "#Foo" gives name "foo", while "##foo" leaves "#foo" and the
    * constructor throws.
    */
   public static Channel from(String name) {
      return new Channel(name.startsWith("#") ? name.substring(1) : name);
   }

   /**
    * Equality and the hash cover the user map as well as the name, so both change as users are
    * added or removed.
    */
   public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Channel)) return false;

      Channel channel = (Channel) o;

      if (name != null ? !name.equals(channel.name) : channel.name != null)
         return false;
      if (users != null ? !users.equals(channel.users) : channel.users != null)
         return false;

      return true;
   }

   public final int hashCode() {
      int result;
      result = (name != null ? name.hashCode() : 0);
      result = 31 * result + (users != null ? users.hashCode() : 0);
      return result;
   }
}
