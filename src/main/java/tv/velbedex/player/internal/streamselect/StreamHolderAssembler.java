/*
 * Turns a CDN server choice into a StreamHolder, decides whether the current stream must be
 * replaced, and records streams that failed.
 */
package tv.velbedex.player.internal.streamselect;

import tv.velbedex.player.internal.StreamHolder;
import tv.velbedex.player.internal.StreamHolder.StreamType;

public abstract class StreamHolderAssembler
{

    public abstract boolean needsStreamSelect(StreamHolder currentStreamHolder);

    public abstract StreamHolder getStreamHolder(CdnServerHolder cdnServerHolder);

    public abstract void blackListStream(StreamHolder badStreamHolder);

    protected static StreamType streamTypeForUrl(String streamUrl)
    {
        final StreamType streamType;
        final String hlsPlaylistFilename = "playlist.m3u8";
        // A plain substring test: any URL containing playlist.m3u8 is HLS, and every other URL is
        // treated as MP4.
        if (streamUrl.contains(hlsPlaylistFilename)) {
            streamType = StreamType.HLS;
        }
        else {
            streamType = StreamType.MP4;
        }
        return streamType;
    }
}
