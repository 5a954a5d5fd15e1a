/*
 * Represents a chat user with a fixed base nick, name and real name, plus a changeable nick, host
 * and mode. The protected constructor takes the real name explicitly and keeps nick equal to
 * baseNick; the public one copies baseNick into realName and derives nick through NickRandomizer
 * only for the anonymous name.
 */
package velbedex.clients.chat.data;

import velbedex.clients.chat.client.NickRandomizer;

public class User {
   protected User(String baseNick, String name, String realName) {
      this.baseNick = baseNick;

      this.nick = baseNick;
      this.name = name;
      this.realName = realName;
   }

   public User(String baseNick, String name) {
      this.baseNick = baseNick;

      // For example, new User("bob", "b") gives nick and realName "bob".
      this.nick = Anonymous.NAME.equals(this.baseNick) ? NickRandomizer.apply(this.baseNick): this.baseNick;
      this.name = name;
      this.realName = baseNick;
   }

   public final String baseNick;
   public final String name;
   public final String realName;
   public String nick;
   public String host;
   public String mode;

   @Override
   public String toString() {
      return "User{" +
            "baseNick='" + baseNick + '\'' +
            ", name='" + name + '\'' +
            ", realName='" + realName + '\'' +
            ", nick='" + nick + '\'' +
            ", host='" + host + '\'' +
            ", mode='" + mode + '\'' +
            '}';
   }
}
