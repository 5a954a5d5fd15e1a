/*
 * Converts subscribe-channel messages between JSON text or trees and message objects. Decoding
 * parses text, lets a per-command preprocessor rewrite the tree, then asks Gson for an
 * InboundSubscribeMessage, which the registered deserializer resolves to a concrete class whose
 * adapter renames wire keys. Every failure along that path comes back as an Error value instead of
 * a thrown exception. Encoding serializes the message, makes sure its body is a JSON array and
 * puts it in an envelope named by the message's command. The preprocessor map and the Gson
 * instance are built once per instance and shared by both directions.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

import khernyo.gson.nullsafe.NullSafeTypeAdapterFactory;
import khernyo.gson.nullsafe.OptionalTypeAdapterFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Success;
import quince.UnmodifiableMap;

import tv.velbedex.ums.OutboundUmsMessage;
import tv.velbedex.ums.json.ImmutableListTypeAdapterFactory;
import tv.velbedex.ums.json.ImmutableMapTypeAdapterFactory;
import tv.velbedex.ums.json.ImmutableSetTypeAdapterFactory;
import tv.velbedex.ums.json.PongDataSerializer;
import tv.velbedex.ums.json.URITypeAdapterFactory;
import tv.velbedex.ums.json.UmsMessageEnvelope;
import tv.velbedex.ums.json.preprocessor.JsonPreprocessor;
import tv.velbedex.ums.json.preprocessor.PingPreprocessor;
import tv.velbedex.ums.json.preprocessor.SubscribeMessagePreprocessor;
import tv.velbedex.ums.json.preprocessor.SubscribeResponsePreprocessor;

/**
 * Responsible for encoding/decoding of messages on a UMS subscribe channel.
 *
 * {@link JsonSubscribeUmsMessageFormat#encode} and {@link JsonSubscribeUmsMessageFormat#decode} are the entry points
 * for the encoding and decoding.
 */
@SuppressWarnings("UnusedDeclaration")
public class JsonSubscribeUmsMessageFormat {

    private static final Logger logger = LoggerFactory.getLogger(JsonSubscribeUmsMessageFormat.class);

    /**
     * Keyed by the same command names as the deserializer's type map; subscribe and unsubscribe
     * share one preprocessor class, and a command with no entry passes through unchanged.
     */
    private final Map<String, JsonPreprocessor> preprocessors = UnmodifiableMap.<String, JsonPreprocessor>builder()
        .put("ping", new PingPreprocessor())
        .put("subscribe", new SubscribeResponsePreprocessor())
        .put("unsubscribe", new SubscribeResponsePreprocessor())
        .put("subscribeMessage", new SubscribeMessagePreprocessor())
        .build();

    final JsonParser parser = new JsonParser();
    /**
     * Registers the envelope-level deserializer for InboundSubscribeMessage and the per-class
     * factories that rename keys between Java field names and wire names; those factories obtain
     * their underlying adapter through getDelegateAdapter, that is, from whatever Gson would
     * choose without them.
     */
    final Gson gson = new GsonBuilder()
        .registerTypeAdapterFactory(new ImmutableListTypeAdapterFactory())
        .registerTypeAdapterFactory(new ImmutableSetTypeAdapterFactory())
        .registerTypeAdapterFactory(new ImmutableMapTypeAdapterFactory())
        .registerTypeAdapterFactory(new NullSafeTypeAdapterFactory())
        .registerTypeAdapterFactory(new OptionalTypeAdapterFactory())
        .registerTypeAdapterFactory(new URITypeAdapterFactory())

        .registerTypeAdapter(OutboundUmsMessage.Pong.class, new PongDataSerializer())

        .registerTypeAdapter(InboundSubscribeMessage.class, new InboundSubscribeMessageDeserializer())
        .registerTypeAdapterFactory(new SubscribeMessageTypeAdapterFactory())
        .registerTypeAdapterFactory(new SubscribeUnsubscribeResponseTypeAdapterFactory())
        .registerTypeAdapterFactory(new UnsubscribeTypeAdapterFactory())

        .create();

    public JsonSubscribeUmsMessageFormat() {
    }

    /**
     * A syntax error from the parser comes back as an Error, like the failures of
     * decode(JsonElement).
     */
    public Either<Exception, InboundSubscribeMessage> decode( String line ) {
        final JsonElement json;
        try {
            json = parser.parse( line );
        } catch ( Exception ex ) {
            return quince.Error.create( ex );
        }
        return decode( json );
    }

    public Either<Exception, InboundSubscribeMessage> decode( JsonElement json ) {
        final Either<Exception, InboundSubscribeMessage> parse;
        try {
            // Preprocessing runs inside the try, so a malformed envelope or a preprocessor failure
            // is returned as an Error too; an unknown command survives preprocessing and then
            // fails in the deserializer with a JsonParseException.
            parse = Success.create( gson.fromJson( preprocess( json ), InboundSubscribeMessage.class ) );
        } catch ( Exception ex ) {
            return quince.Error.create( ex );
        }
        return parse;
    }

    private JsonElement preprocess( JsonElement json ) {
        // The envelope is parsed here only to read its command; what is passed on is either the
        // original tree or the preprocessor's result.
        UmsMessageEnvelope ido = gson.fromJson(json, UmsMessageEnvelope.class);
        JsonPreprocessor preprocessor = preprocessors.get( ido.cmd );
        if ( preprocessor != null ) {
            json = preprocessor.apply( json );
        }
        return json;
    }

    public String encode( OutboundSubscribeMessage message ) {
        JsonElement tree = encodeToTree( message );
        return tree.toString();
    }

    public JsonElement encodeToTree( OutboundSubscribeMessage message ) {
        final String commandName = message.commandName();
        // Example: a body serialized as the object {"requestId":5} becomes [{"requestId":5}]
        // before it goes into the envelope with the command name, while a body that is already a
        // JsonArray is kept as is and not nested twice.
        JsonElement tree = ensureArrayWrapped(gson.toJsonTree(message));
        UmsMessageEnvelope envelope = new UmsMessageEnvelope(commandName, tree);
        return gson.toJsonTree(envelope);
    }

    private JsonElement ensureArrayWrapped( JsonElement tree ) {
        if ( !( tree instanceof JsonArray ) ) {
            final JsonArray wrapped = new JsonArray();
            wrapped.add( tree );
            tree = wrapped;
        }
        return tree;
    }
}
