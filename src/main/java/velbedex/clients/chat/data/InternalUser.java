/*
 * A User built through the protected constructor, so its nick stays baseNick without randomizing.
 */
package velbedex.clients.chat.data;

public class InternalUser extends User {
   public InternalUser (String baseNick, String name, String realName) {
      super (baseNick, name, realName);
   }
}
