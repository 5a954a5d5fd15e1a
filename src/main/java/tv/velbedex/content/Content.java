/*
 * Wraps the list API's content record as either a channel or a video, and converts it into a live
 * or recorded descriptor.
 */
package tv.velbedex.content;

import tv.velbedex.api.data.Video;
import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.list.internal.data.Channel;

@SuppressWarnings("UnusedDeclaration")
public final class Content extends tv.velbedex.list.api.data.Content {
	public Content(Channel channel) {
		super(channel);
	}

	public Content(Video video) {
		super(video);
	}

	/**
	 * The channel media type maps to LIVE with the channel id. Any other media type is treated as
	 * a video and maps to RECORDED with the video id.
	 */
	public final ContentDescriptor asDescriptor() {
		final ContentDescriptor res;
		if (type == MediaType.channel) {
			assert null != channel;
			res = new ContentDescriptor(ContentType.LIVE, channel.id);
		} else {
			assert null != video;
			res = new ContentDescriptor(ContentType.RECORDED, video.id);
		}

		return res;
	}

	/**
	 * Picks the constructor by the same channel-or-video rule as asDescriptor.
	 */
	public static Content from(tv.velbedex.list.api.data.Content content) {
		final Content res;
		if (content.type == MediaType.channel) {
			assert null != content.channel;
			res = new Content(content.channel);
		} else {
			assert null != content.video;
			res = new Content(content.video);
		}

		return res;
	}
}
