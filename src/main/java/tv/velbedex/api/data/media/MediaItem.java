/*
 * Serializable link to one media entry, pairing a URL and a MediaType with its MediaData. Gson's
 * @SerializedName maps the JSON keys href, rel and media onto url, type and data, so a change to
 * those JSON keys needs the annotations changed too.
 */
package tv.velbedex.api.data.media;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.URL;

import javax.annotation.Nullable;

public class MediaItem implements Serializable {

    @SerializedName("href") public final URL url;
    @SerializedName("rel") public final MediaType type;
    @SerializedName("media") public final MediaData data;

    public MediaItem(final URL url, final MediaType type, final MediaData data) {
        this.url = url;
        this.type = type;
        this.data = data;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MediaItem mediaItem = (MediaItem) o;

        // All three fields must be non-null; type is an enum and compares with ==.
        return url.equals(mediaItem.url) && type == mediaItem.type && data.equals(mediaItem.data);

    }

    @Override public int hashCode() {
        int result = url.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + data.hashCode();
        return result;
    }

    @Override public String toString() {
        return "MediaItem{" +
                "url=" + url +
                ", type=" + type +
                ", data=" + data +
                '}';
    }

}
