/*
 * A display-side wrapper that tags its content as a channel, video or upcoming event and keeps the
 * matching field set and the others null. It is built from a Content or from one item directly.
 * asContent converts back for channels and videos only, since Content has no event form.
 */
package tv.velbedex.list.api.data;

import java.io.Serializable;

import quince.Preconditions;

import tv.velbedex.api.data.UpcomingEvent;
import tv.velbedex.api.data.Video;
import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.list.internal.data.Channel;

public class DisplayedContent implements Serializable {
	public final ItemType type;

	public final Video video;

	public final Channel channel;

	public final UpcomingEvent event;

	/**
	 * Any type other than channel is copied as a video, and event is always null on this path.
	 */
	public DisplayedContent(Content content) {
		if (content.type == MediaType.channel) {
			channel = content.channel;
			video = null;
			type = ItemType.Channel;
		} else {
			channel = null;
			video = content.video;
			type = ItemType.Video;
		}
		event = null;
	}

	public DisplayedContent(Channel channel){
		this.channel = Preconditions.checkNotNull(channel);
		video = null;
		event = null;
		type = ItemType.Channel;
	}

	public DisplayedContent(Video video){
		channel = null;
		this.video = Preconditions.checkNotNull(video);
		event = null;
		type = ItemType.Video;
	}

	public DisplayedContent(UpcomingEvent event){
		channel = null;
		video = null;
		this.event = event;
		type = ItemType.Event;
	}

	/**
	 * Returns null for events, so callers must handle a missing Content when the item is an event.
	 */
	public Content asContent() {
		Content result;
		switch (type) {
			case Channel:
				result = new Content(channel);
				break;
			case Video:
				result = new Content(video);
				break;
			case Event:
				result = null;
				break;
			default:
				throw new IllegalStateException();
		}
		return result;
	}

	public enum ItemType {
		Channel,
		Video,
		Event
	}

}
