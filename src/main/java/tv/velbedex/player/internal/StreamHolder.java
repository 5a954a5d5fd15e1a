/*
 * Immutable value naming a playable stream by format and URL, optionally tied to the CDN server it
 * was built for. Equality and hashing cover all three fields, so the same URL on two different
 * servers gives two distinct holders.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import tv.velbedex.player.internal.streamselect.CdnServerHolder;

public class StreamHolder {
    public final StreamType type;
    public final String url;
    /**
     * Package-private, unlike type and url; null means the stream is bound to no CDN server.
     */
    @Nullable final CdnServerHolder cdnServer;

    public enum StreamType {
        HLS,
        MP4,
    }

    /**
     * Convenience constructor for a stream with no CDN server; the result equals a holder built
     * with an explicit null server.
     */
    public StreamHolder(StreamType type, String url) {
        this(type, url, null);
    }

    public StreamHolder(StreamType type, String url, @Nullable CdnServerHolder cdnServer) {
        this.type = type;
        this.url = url;
        this.cdnServer = cdnServer;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (other == null || getClass() != other.getClass()) {
            return false;
        }
        StreamHolder streamHolder = (StreamHolder) other;
        if (type != streamHolder.type) {
            return false;
        } else if (!url.equals(streamHolder.url)) {
            return false;
        } else {
            // Two null servers count as equal; a null server never equals a non-null one.
            return cdnServer != null ? cdnServer.equals(streamHolder.cdnServer) : streamHolder.cdnServer == null;
        }
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + url.hashCode();
        // A null server contributes 0, consistent with equals treating two null servers as equal.
        result = 31 * result + (cdnServer != null ? cdnServer.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StreamHolder{" +
                "type=" + type +
                ", url='" + url + '\'' +
                ", cdnServer=" + cdnServer +
                '}';
    }
}
