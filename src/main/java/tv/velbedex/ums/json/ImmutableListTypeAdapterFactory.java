/*
 * Makes Gson's List reads come back as a quince UnmodifiableList. A null read becomes an empty
 * list, and any other list is copied.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonParseException;

import java.util.List;

import javax.annotation.Nullable;

import quince.UnmodifiableList;

public class ImmutableListTypeAdapterFactory extends ReadConverterTypeAdapterFactory<List> {

    public ImmutableListTypeAdapterFactory() {
        super(List.class);
    }

    @Override
    protected <T> T readConvert(final @Nullable List list) {
        // A NullPointerException raised while building the list is rethrown as JsonParseException,
        // so it surfaces as a parse failure.
        try {
            //noinspection unchecked
            return list == null ? (T) UnmodifiableList.of() : (T) UnmodifiableList.copyOf(list);
        } catch (NullPointerException npe) {
            throw new JsonParseException(npe);
        }
    }
}
