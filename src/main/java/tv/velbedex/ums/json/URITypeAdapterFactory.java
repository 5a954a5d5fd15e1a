package tv.velbedex.ums.json;

import java.net.URI;

import javax.a.a;

public class URITypeAdapterFactory extends ReadConverterTypeAdapterFactory<URI> {

    public URITypeAdapterFactory() {
        super(URI.class);
    }

    @a
    @Override
    protected <T> T readConvert(@a final URI read) {
        // An empty URI string is handled like a missing value and becomes null.
        return read == null || read.toString().equals("")
                ? null
                : (T) read;
    }

}
