/*
 * Wraps a list-API content item so it can become a playback descriptor. A channel item gives a
 * LIVE descriptor keyed by the channel id, and any other type gives a RECORDED descriptor keyed by
 * the video id.
 */
package tv.velbedex.ve.content;

import tv.velbedex.api.data.Video;
import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ums.api.ContentType;

public final class Content extends tv.velbedex.list.api.data.Content {

    public Content(Channel channel) {
        super(channel);
    }

    public Content(Video video) {
        super(video);
    }

    public final ContentDescriptor asDescriptor() {
        if (type == MediaType.channel) {
            assert channel != null;
            return new ContentDescriptor(ContentType.LIVE, channel.id);
        } else {
            assert video != null;
            return new ContentDescriptor(ContentType.RECORDED, video.id);
        }
    }

    /**
     * Rebuilds from the superclass instance by its type. The asserts run only with assertions
     * enabled, so otherwise a null channel or video is passed on unchecked.
     */
    public static Content from(tv.velbedex.list.api.data.Content content) {
        if (content.type == MediaType.channel) {
            assert content.channel != null;
            return new Content(content.channel);
        } else {
            assert content.video != null;
            return new Content(content.video);
        }
    }
}
