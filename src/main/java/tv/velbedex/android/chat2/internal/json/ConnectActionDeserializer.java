/*
 * Converts the JSON string of a user-change connect action into the matching
 * UserConnect.ConnectAction constant. A value that names no constant becomes unknown, so the whole
 * message does not fail.
 */
package tv.velbedex.android.chat2.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import tv.velbedex.android.chat2.internal.message.inbound.UserConnect;

/**
 * Responsible for mapping the connect action in the userChange element
 * to the relevant enum value.
 */
public class ConnectActionDeserializer implements JsonDeserializer<UserConnect.ConnectAction> {

  @Override
  public UserConnect.ConnectAction deserialize(JsonElement src,
      Type type,
      JsonDeserializationContext context) throws JsonParseException {
    final UserConnect.ConnectAction action;
    try {
      // valueOf matches the constant name exactly, case included, so a value that differs only in
      // case also lands on unknown.
      action = UserConnect.ConnectAction.valueOf(src.getAsString());
    } catch (IllegalArgumentException ex) {
      return UserConnect.ConnectAction.unknown;
    }
    return action;
  }
}
