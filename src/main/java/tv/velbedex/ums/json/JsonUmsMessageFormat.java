/*
 * Entry point for the message JSON format. It builds one Gson instance with the collection,
 * optional, URI, date and message adapters, and uses it both to decode inbound messages and to
 * encode outbound ones. Decoding parses the text, lets a per-command preprocessor rewrite the
 * tree, then hands the tree to the InboundUmsMessage deserializer, returning any exception inside
 * an Either instead of throwing it. Encoding serializes a message as the args of an envelope whose
 * cmd is the message's lowercased simple class name.
 */
package tv.velbedex.ums.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import hirondelle.date4j.DateTime;

import java.util.Locale;
import java.util.Map;

import khernyo.gson.nullsafe.NullSafeTypeAdapterFactory;
import khernyo.gson.nullsafe.OptionalTypeAdapterFactory;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Success;
import quince.UnmodifiableMap;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.OutboundUmsMessage;
import tv.velbedex.ums.json.date4j.DateTimeDeserializer;
import tv.velbedex.ums.json.joda.DurationDeserializer;
import tv.velbedex.ums.json.joda.LocalDateDeserializer;
import tv.velbedex.ums.json.joda.YearsDeserializer;
import tv.velbedex.ums.json.preprocessor.AcceptPreprocessor;
import tv.velbedex.ums.json.preprocessor.JsonPreprocessor;
import tv.velbedex.ums.json.preprocessor.ModuleInfoPreprocessor;
import tv.velbedex.ums.json.preprocessor.PingPreprocessor;
import tv.velbedex.ums.json.preprocessor.RejectPreprocessor;

public class JsonUmsMessageFormat {

    private static final Logger logger = LoggerFactory.getLogger(JsonUmsMessageFormat.class);

    final JsonParser parser = new JsonParser();
    /**
     * Gson consults factories registered later before earlier ones, so reordering these
     * registrations can change which adapter handles a type and which one it delegates to. The
     * inbound registrations only deserialize and the outbound ones only serialize.
     */
    final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new ImmutableListTypeAdapterFactory())
            .registerTypeAdapterFactory(new ImmutableSetTypeAdapterFactory())
            .registerTypeAdapterFactory(new ImmutableMapTypeAdapterFactory())
            .registerTypeAdapterFactory(new NullSafeTypeAdapterFactory())
            .registerTypeAdapterFactory(new OptionalTypeAdapterFactory())
            .registerTypeAdapterFactory(new URITypeAdapterFactory())

                    // Inbound
            .registerTypeAdapter(InboundUmsMessage.class, new InboundUmsMessageDeserializer())
            .registerTypeAdapter(InboundUmsMessage.ModuleInfoUpdate.class, new ModuleInfoUpdateDeserializer())
            .registerTypeAdapterFactory(new ModuleInfoDeserializerFactory())
            .registerTypeAdapter(InboundUmsMessage.RejectBase.class, new RejectDeserializer())
            .registerTypeAdapter(InboundUmsMessage.ContentAccess.class, new ContentAccessDeserializer())
            .registerTypeAdapter(InboundUmsMessage.StreamAccessAppend.class, new StreamAccessDeserializer.Append())
            .registerTypeAdapter(InboundUmsMessage.StreamAccessDirect.class, new StreamAccessDeserializer.Direct())
            .registerTypeAdapter(InboundUmsMessage.StreamAccessInsert.class, new StreamAccessDeserializer.Insert())
            .registerTypeAdapter(InboundUmsMessage.Logo.Align.class, new AlignDeserializer())

                    // joda
            .registerTypeAdapter(Years.class, new YearsDeserializer())
            .registerTypeAdapter(LocalDate.class, new LocalDateDeserializer())

                    // date4j
            .registerTypeAdapter(DateTime.class, new DateTimeDeserializer())

                    // joda date4j common
            .registerTypeAdapter(Duration.class, new DurationDeserializer())

                    // Outbound
            .registerTypeAdapterFactory(new ConnectSerializerFactory())
            .registerTypeAdapter(OutboundUmsMessage.Pong.class, new PongDataSerializer())
            .registerTypeAdapter(OutboundUmsMessage.Playing.class, new PlayingDataSerializer())
            .registerTypeAdapter(OutboundUmsMessage.Stats.class, new StatsDataSerializer())
            .registerTypeAdapter(OutboundUmsMessage.Seek.class, new SeekDataSerializer())
            .create();

    /**
     * Keyed by the same cmd strings as the deserializer's type table. preprocess passes a command
     * with no entry through unchanged.
     */
    private final Map<String, JsonPreprocessor> preprocessors = UnmodifiableMap
            .<String, JsonPreprocessor>builder()
            .put("ping", new PingPreprocessor())
            .put("accept", new AcceptPreprocessor())
            .put("reject", new RejectPreprocessor())
            .put("moduleInfo", new ModuleInfoPreprocessor())
            .build();

    /**
     * parse runs inside a try here. Malformed text therefore comes back as an Error instead of
     * throwing.
     */
    public Either<Exception, InboundUmsMessage> decode(final String json) {
        try {
            // The tree overload catches its own exceptions, so this catch only sees failures from
            // parse.
            return decode(parser.parse(json));
        } catch (final Exception ex) {
            return quince.Error.create(ex);
        }
    }

    /**
     * Preprocessing runs inside the try, so a failure while reading the envelope or inside a
     * preprocessor is also returned as an Error.
     */
    public Either<Exception, InboundUmsMessage> decode(final JsonElement e) {
        try {
            // The preprocessed tree, not the original, reaches InboundUmsMessageDeserializer,
            // which reads the envelope again to choose the message class.
            return Success.create(gson.fromJson(preprocess(e), InboundUmsMessage.class));
        } catch (final Exception ex) {
            return quince.Error.create(ex);
        }
    }

    private JsonElement preprocess(final JsonElement json) {
        // The envelope is read here only to learn cmd, and the tree is left as it is.
        final UmsMessageEnvelope envelope = gson.fromJson(json, UmsMessageEnvelope.class);

        final JsonPreprocessor preprocessor = preprocessors.get(envelope.cmd);

        // A preprocessor receives the whole message tree, including cmd, not just the args.
        return preprocessor != null ? preprocessor.apply(json) : json;
    }

    public String encode(final OutboundUmsMessage message) {
        return encodeToTree(message).toString();
    }

    public JsonElement encodeToTree(final OutboundUmsMessage message) {
        // The command name comes from the class name: a Pong message is sent as pong and a Playing
        // message as playing. Locale.ENGLISH keeps the lowercasing the same under any default
        // locale, such as Turkish dotted I. Renaming a message class therefore changes the command
        // it is sent as.
        final String cmdName = message.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
        // toJsonTree uses the message's runtime class, so the registered Pong, Playing, Stats,
        // Seek and Connect adapters produce the args.
        final JsonElement argsObject = gson.toJsonTree(message);
        final UmsMessageEnvelope wrapper = new UmsMessageEnvelope(cmdName, argsObject);
        // The envelope itself goes through Gson, so its field names become the output keys.
        return gson.toJsonTree(wrapper);
    }
}
