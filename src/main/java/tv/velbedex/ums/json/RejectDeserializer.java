/*
 * Reads a reject payload shaped as an object whose key names the reason and whose value holds that
 * reason's details. The key is matched against RejectReason constant names to pick the concrete
 * reject class. An unmatched key produces an UnknownReject carrying the raw key and value.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Enums;
import quince.Optional;

import tv.velbedex.ums.InboundUmsMessage;

public class RejectDeserializer implements JsonDeserializer<InboundUmsMessage.RejectBase> {
    private static final Logger logger = LoggerFactory.getLogger(RejectDeserializer.class);

    @Override
    public InboundUmsMessage.RejectBase deserialize(final JsonElement json,
                                                    final Type type,
                                                    final JsonDeserializationContext context)
            throws JsonParseException {

        final Map<String, JsonElement> rejectMap =
                context.deserialize(json, new TypeToken<Map<String, JsonElement>>() {}.getType());

        // A JSON null or an empty object has no reason to pick, so either one fails the parse.
        if (rejectMap == null || rejectMap.isEmpty()) {
            throw new JsonParseException(String.format(Locale.US, "Could not parse json as Reject: %s", json));
        }
        // Extra entries are logged and ignored. Which entry is used depends on the map's iteration
        // order.
        if (rejectMap.size() > 1) {
            logger.warn("More than one reject in one json: {}", json);
        }
        final Map.Entry<String, JsonElement> mapEntry = rejectMap.entrySet().iterator().next();
        // Matching is by exact constant name, so case matters: geoLock matches but GeoLock does
        // not, and the key UNKNOWN selects Reject.
        final Optional<RejectReason> reason = Enums.getIfPresent(RejectReason.class, mapEntry.getKey());
        final JsonElement rejectArgs = mapEntry.getValue();

        final InboundUmsMessage.RejectBase reject;
        if (reason.isPresent()) {
            reject = context.deserialize(rejectArgs, reason.get().clazz);
        } else {
            // Keeping the raw key and args lets an unrecognised reason reach the caller instead of
            // failing the parse.
            reject = new InboundUmsMessage.UnknownReject(mapEntry.getKey(), rejectArgs);
        }
        return reject;
    }

    /**
     * Constant names double as the JSON keys, so renaming a constant changes which key it matches.
     */
    enum RejectReason {
        passwordLock(InboundUmsMessage.PasswordLock.class),
        nonexistent(InboundUmsMessage.Nonexistent.class),
        cluster(InboundUmsMessage.ClusterReject.class),
        playerSdkLock(InboundUmsMessage.PlayerSdkLock.class),
        invalidApplication(InboundUmsMessage.InvalidApplicationReject.class),
        viewerHourLimitLock(InboundUmsMessage.ViewerHourLimitLock.class),
        hashLock(InboundUmsMessage.HashLock.class),
        referrerLock(InboundUmsMessage.ReferrerLock.class),
        geoLock(InboundUmsMessage.GeoLock.class),
        multicastProxy(InboundUmsMessage.MulticastProxyReject.class),
        UNKNOWN(InboundUmsMessage.Reject.class);

        /**
         * The class that this reason's details are deserialized into.
         */
        final Class<? extends InboundUmsMessage.RejectBase> clazz;

        RejectReason(final Class<? extends InboundUmsMessage.RejectBase> clazz) {
            this.clazz = clazz;
        }
    }
}
