/*
 * Turns one chat-server JSON object into an InboundMessage. An error key wins and yields an
 * ErrorMessage; otherwise the cmd string picks a concrete class from a fixed table. The fields are
 * then read from payload if present, or from the top-level object. Unknown commands, objects with
 * neither key and results that come back null all raise JsonParseException, so callers never get
 * null.
 */
package tv.velbedex.android.chat2.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import quince.UnmodifiableMap;

import tv.velbedex.android.chat2.api.message.InboundMessage;
import tv.velbedex.android.chat2.api.message.Message;
import tv.velbedex.android.chat2.api.message.MessageDelete;
import tv.velbedex.android.chat2.api.message.MessagesClear;
import tv.velbedex.android.chat2.api.message.StateChange;
import tv.velbedex.android.chat2.api.message.UserCounterUpdate;
import tv.velbedex.android.chat2.api.message.UserInfo;
import tv.velbedex.android.chat2.api.message.UserNickChange;
import tv.velbedex.android.chat2.internal.message.inbound.ErrorMessage;
import tv.velbedex.android.chat2.internal.message.inbound.Messages;
import tv.velbedex.android.chat2.internal.message.inbound.UserConnect;
import tv.velbedex.android.chat2.internal.message.inbound.Users;

/**
 * Responsible for mapping the chat-server json into objects of {@link InboundMessage}.
 */
public class InboundMessageDeserializer implements JsonDeserializer<InboundMessage> {

  private static final String KEY_CMD = "cmd";
  private static final String KEY_MESSAGES = "messages";
  private static final String KEY_USERS = "users";
  private static final String KEY_USER_CONNECT = "userChange";
  private static final String KEY_USER_INFO = "info";
  private static final String KEY_USER_NICK_CHANGE = "changeNick";
  private static final String KEY_USER_COUNTER_UPDATE = "userCounterUpdate";
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_ERROR = "error";
  private static final String KEY_MESSAGE_DELETE = "deleteMessage";
  private static final String KEY_MESSAGES_CLEAR = "clearRoom";
  private static final String KEY_STATE_CHANGE = "changeState";
  public static final String KEY_STATE_PAUSE_MODE = "pauseChat";
  public static final String KEY_STATE_SLOW_MODE = "slowChat";
  private static final String KEY_PAYLOAD = "payload";

  /**
   * Only cmd values listed here are accepted. For example, cmd "changeNick" deserializes into
   * UserNickChange, while a cmd absent from the table is rejected below.
   */
  private final Map<String, Class<? extends InboundMessage>> types = UnmodifiableMap
      .<String, Class<? extends InboundMessage>>builder()
      .put(KEY_MESSAGE, Message.class)
      .put(KEY_MESSAGES, Messages.class)
      .put(KEY_USERS, Users.class)
      .put(KEY_USER_CONNECT, UserConnect.class)
      .put(KEY_USER_INFO, UserInfo.class)
      .put(KEY_USER_NICK_CHANGE, UserNickChange.class)
      .put(KEY_USER_COUNTER_UPDATE, UserCounterUpdate.class)
      .put(KEY_MESSAGE_DELETE, MessageDelete.class)
      .put(KEY_MESSAGES_CLEAR, MessagesClear.class)
      .put(KEY_STATE_CHANGE, StateChange.class)
      .build();

  @Override
  public InboundMessage deserialize(final JsonElement src,
      Type type,
      JsonDeserializationContext context) throws JsonParseException {
    // getAsJsonObject throws if the top-level element is an array or primitive, so only objects
    // reach the key checks.
    final JsonObject jsonWithCmd = src.getAsJsonObject();
    InboundMessage msg = null;
    // Checked before cmd, so an object carrying both error and cmd is treated as an error.
    if (jsonWithCmd.has(KEY_ERROR)) {
      msg = context.deserialize(jsonWithCmd.get(KEY_ERROR), ErrorMessage.class);
    } else if (jsonWithCmd.has(KEY_CMD)) {
      final JsonElement cmd = jsonWithCmd.get(KEY_CMD);
      // getAsString needs cmd to be a JSON primitive; an object or array here throws.
      Class<? extends InboundMessage> messageClass = types.get(cmd.getAsString());
      if (messageClass == null) {
        throw new JsonParseException(
            String.format("Unhandled message type received from server: %s", cmd.getAsString()));
      }
      // For {"cmd":"message","payload":{...}} only the payload object is mapped into Message; the
      // cmd key itself is not passed on.
      if (jsonWithCmd.has(KEY_PAYLOAD)) {
        msg = context.deserialize(jsonWithCmd.get(KEY_PAYLOAD), messageClass);
      } else {
        // No payload wrapper: the fields sit on the top-level object.
        msg = context.deserialize(jsonWithCmd, messageClass);
      }
    }

    // Reached with msg null when neither error nor cmd is present, or when the delegated
    // deserialize returns null, e.g. for a payload that is JSON null.
    if (msg == null) {
      throw new JsonParseException(String.format("Could not parse json as InboundMessage %s", src));
    }

    return msg;
  }
}
