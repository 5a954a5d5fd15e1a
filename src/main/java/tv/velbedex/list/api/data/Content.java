/*
 * A serializable value holding either a channel or a video, tagged by type. Each constructor sets
 * the tag, rejects a null argument and leaves the other field null, so exactly one of video and
 * channel is set.
 */
package tv.velbedex.list.api.data;

import java.io.Serializable;

import javax.annotation.Nullable;

import quince.Preconditions;

import tv.velbedex.api.data.Video;
import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.list.internal.data.Channel;

public class Content implements Serializable {
	public final MediaType type;

	@Nullable
	public final Video video;

	@Nullable
	public final Channel channel;

	public Content(Channel channel) {
		this.type = MediaType.channel;
		this.channel = Preconditions.checkNotNull(channel);
		this.video = null;
	}

	public Content(Video video) {
		this.type = MediaType.video;
		this.video = Preconditions.checkNotNull(video);
		this.channel = null;
	}
}
