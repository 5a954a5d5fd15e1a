/*
 * A Gson adapter factory for URI that maps a read URI whose text is empty to null and returns
 * every other URI unchanged.
 */
package tv.velbedex.ums.json;

import java.net.URI;

import javax.annotation.Nullable;

public class URITypeAdapterFactory extends ReadConverterTypeAdapterFactory<URI> {

    public URITypeAdapterFactory() {
        super(URI.class);
    }

    @Nullable
    @Override
    protected <T> T readConvert(@Nullable final URI read) {
        return read == null || read.toString().equals("")
                ? null
                : (T) read;
    }

}
