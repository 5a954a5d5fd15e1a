/*
 * Holds one channel entry, made up of id, title, URL, live flag and thumbnail URL, built directly
 * or from an AMF object by parseFromAmf. The thumbnail URL is exposed through ThumbnailHolder.
 * Identity is the channel id alone: equals and hashCode ignore every other field, so two entries
 * with the same id count as equal.
 */
package tv.velbedex.list.dataset;

import tv.velbedex.library.player.data.ThumbnailHolder;
import tv.velbedex.library.player.impl.rtmp.AmfObject;

public class Ustreamer implements ThumbnailHolder {

	/**
	 * Keys looked up in the AMF object passed to parseFromAmf.
	 */
	private static final String AMF_CHANNEL_ID = "channelId";
	private static final String AMF_CHANNEL_TITLE = "channelTitle";
	private static final String AMF_CHANNEL_URL = "channelUrl";
	private static final String AMF_STATUS = "status";
	private static final String AMF_THUMBNAIL_URL = "thumbnailUrl";

	private long channelId;
	private String channelTitle;
	private String channelUrl;
	private boolean isLive;
	private String thumbnailUrl;

	public Ustreamer(long channelId, String channelTitle, String channelUrl,
			boolean isLive, String thumbnailUrl) {
		this.channelId = channelId;
		this.channelTitle = channelTitle;
		this.channelUrl = channelUrl;
		this.isLive = isLive;
		this.thumbnailUrl = thumbnailUrl;
	}

	public long getChannelId() {
		return channelId;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	public String getChannelUrl() {
		return channelUrl;
	}

	public boolean isLive() {
		return isLive;
	}

	@Override
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	@Override
	public int hashCode() {
		// The cast keeps the low 32 bits of the id, so equal ids always give equal hashes; for
		// example id 42 hashes to 42.
		return (int) channelId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Ustreamer && channelId == ((Ustreamer)obj).channelId;
	}

	/**
	 * Each key is optional and a missing one leaves its default of 0, null or false; an object
	 * with only a title therefore yields id 0, which equals every other entry that lacked an id.
	 */
	public static Ustreamer parseFromAmf(AmfObject dataObj) {
		long channelId = 0;
		AmfObject channelObj = dataObj.chainExtract(AMF_CHANNEL_ID);
		if (channelObj != null) {
			// The id is read as an int and widened to long.
			channelId = channelObj.intValue();
		}

		String channelTitle = null;
		channelObj = dataObj.chainExtract(AMF_CHANNEL_TITLE);
		if (channelObj != null) {
			channelTitle = channelObj.stringValue();
		}

		String channelUrl = null;
		channelObj = dataObj.chainExtract(AMF_CHANNEL_URL);
		if (channelObj != null) {
			channelUrl = channelObj.stringValue();
		}

		boolean isLive = false;
		channelObj = dataObj.chainExtract(AMF_STATUS);
		if (channelObj != null) {
			// The live flag is the boolean value of the status entry.
			isLive = channelObj.boolValue;
		}

		String thumbnail = null;
		channelObj = dataObj.chainExtract(AMF_THUMBNAIL_URL);
		if (channelObj != null) {
			thumbnail = channelObj.stringValue();
		}

		return new Ustreamer(channelId, channelTitle, channelUrl, isLive, thumbnail);
	}

}
