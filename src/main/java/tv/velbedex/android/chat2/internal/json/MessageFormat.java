/*
 * Converts between chat JSON text and message objects. decode parses the text, maps it through the
 * Gson instance that holds the custom inbound and connect-action deserializers, and wraps the
 * outcome in an Either. encode serializes an outbound message with the same Gson.
 */
package tv.velbedex.android.chat2.internal.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Success;

import tv.velbedex.android.chat2.api.message.InboundMessage;
import tv.velbedex.android.chat2.internal.message.inbound.UserConnect;
import tv.velbedex.android.chat2.internal.message.outbound.OutboundMessage;

/**
 * Responsible for mapping between incoming and outgoing JSON strings
 * and corresponding Java classes.
 */
public class MessageFormat {

  private final static Logger logger = LoggerFactory.getLogger(MessageFormat.class);

  private final JsonParser parser;
  private final Gson gson;

  public MessageFormat() {
    this.parser = new JsonParser();
    gson = new GsonBuilder()
        .registerTypeAdapter(InboundMessage.class, new InboundMessageDeserializer())
        .registerTypeAdapter(UserConnect.ConnectAction.class, new ConnectActionDeserializer())
        .create();
  }

  public Either<Exception, InboundMessage> decode(final String string) {
    // Malformed text fails here, outside the try below, so that exception reaches the caller
    // instead of being returned as an Error.
    final JsonElement json = parser.parse(string);
    return decode(json);
  }

  private Either<Exception, InboundMessage> decode(final JsonElement json) {
    Either<Exception, InboundMessage> message = null;
    // Any exception from mapping, including the JsonParseException raised for unknown commands, is
    // caught and returned as an Error instead of thrown.
    try {
      InboundMessage e = gson.fromJson(preprocess(json), InboundMessage.class);
      message = Success.create(e);
    } catch (Exception ex) {
      message = quince.Error.create(ex);
    }
    return message;
  }

  private JsonElement preprocess(final JsonElement json) {
    return json;
  }

  public String encode(OutboundMessage message) {
    return gson.toJsonTree(message).toString();
  }
}
