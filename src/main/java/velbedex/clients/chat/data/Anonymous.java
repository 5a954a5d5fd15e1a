/*
 * A User named NAME in every field, so User's two-argument constructor randomizes its nick.
 */
package velbedex.clients.chat.data;

public class Anonymous extends User {
   public static final String NAME = "anonymous";

   public Anonymous() {
      super(NAME, NAME);
   }
}
