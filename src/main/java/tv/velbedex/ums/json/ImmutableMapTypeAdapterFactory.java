/*
 * Makes Gson's Map reads come back as a quince UnmodifiableMap. A null read becomes an empty map,
 * and any other map is copied.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonParseException;

import java.util.Map;

import javax.annotation.Nullable;

import quince.UnmodifiableMap;

public class ImmutableMapTypeAdapterFactory extends ReadConverterTypeAdapterFactory<Map> {

    public ImmutableMapTypeAdapterFactory() {
        super(Map.class);
    }

    @Override
    protected <T> T readConvert(final @Nullable Map map) {
        // A NullPointerException raised while building the map is rethrown as JsonParseException,
        // so it surfaces as a parse failure.
        try {
            //noinspection unchecked
            return map == null ? (T) UnmodifiableMap.of() : (T) UnmodifiableMap.copyOf(map);
        } catch (NullPointerException npe) {
            throw new JsonParseException(npe);
        }
    }
}
