/*
 * Makes Gson's Set reads come back as a quince UnmodifiableSet. A null read becomes an empty set,
 * and any other set is copied.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonParseException;

import java.util.Set;

import javax.annotation.Nullable;

import quince.UnmodifiableSet;

public class ImmutableSetTypeAdapterFactory extends ReadConverterTypeAdapterFactory<Set> {

    public ImmutableSetTypeAdapterFactory() {
        super(Set.class);
    }

    @Override
    protected <T> T readConvert(@Nullable final Set set) {
        // A NullPointerException raised while building the set is rethrown as JsonParseException,
        // so it surfaces as a parse failure.
        try {
            //noinspection unchecked
            return set == null ? (T) UnmodifiableSet.of() : (T) UnmodifiableSet.copyOf(set);
        } catch (NullPointerException e) {
            throw new JsonParseException(e);
        }
    }
}
