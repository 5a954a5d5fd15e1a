/*
 * Base data for a listed channel: a type tag, the channel id and display fields, all fixed at
 * construction except the followed flag. Subclasses supply the stream-level id through getId.
 * Equality and hash code look only at channel id and type, so subclasses that add their own id
 * extend both. The description is kept as received and is HTML-unescaped on first read.
 */
package tv.velbedex.library.player.data;

import java.io.Serializable;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Abstract super class for different types of channels.
 * 
 */
public abstract class Channel implements Serializable {

	/**
	 * Identifies the kind of the channel.
	 */
	public enum ChannelType {
		LIVE, RECORDED, UPCOMING;
	}

	private final ChannelType type;
	protected final Long channelId;
	private final String userName;
	private final String channelTitle;
	private final String title;
	private final String description;
	private final String thumbnailUrl;
	private final long date;
	private final boolean isFeatured;
	private final boolean statusOfChat;
	private final boolean statusOfSocialStream;
	private final boolean is3D;
	/**
	 * The one non-final field, changed through setFollowed.
	 */
	private boolean isFollowed;
	/**
	 * Lazily filled cache of the unescaped description; volatile, so a value written by one thread
	 * is seen by other threads.
	 */
	private volatile String unescapedDescription;

	/**
	 * Package-private, so only subclasses in this package can build a channel. The parameter order
	 * differs from the field order: followed comes before is3D, chatStatus and socialStreamStatus.
	 */
	Channel(ChannelType type, Long channelId, String userName,
			String channelTitle, String title, String description,
			String thumbnailUrl, long date, boolean isFeatured,
			boolean followed, boolean is3D, boolean chatStatus,
			boolean socialStreamStatus) {
		this.type = type;
		this.channelId = channelId;
		this.userName = userName;
		this.channelTitle = channelTitle;
		this.title = title;
		this.description = description;
		this.thumbnailUrl = thumbnailUrl;
		this.date = date;
		this.isFeatured = isFeatured;
		this.isFollowed = followed;
		this.is3D = is3D;
		this.statusOfChat = chatStatus;
		this.statusOfSocialStream = socialStreamStatus;
	}

	public ChannelType getType() {
		return type;
	}

	/**
	 * Identifies the channel.
	 */
	public Long getChannelId() {
		return channelId;
	}

	/**
	 * Uniquely identifies the channel (stream).
	 */
	public abstract long getId();

	public String getUsername() {
		return userName;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		// Unescapes once and caches the result; if two threads race, both compute the same string.
		// When description is null, the cache stays null and null is returned. Example: "Tom &amp;
		// Jerry" becomes "Tom & Jerry".
		if (description != null && unescapedDescription == null) {
			unescapedDescription = StringEscapeUtils.unescapeHtml4(description);
		}
		return unescapedDescription;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public long getDate() {
		return date;
	}

	public boolean isFeatured() {
		return isFeatured;
	}

	public boolean isFollowed() {
		return isFollowed;
	}
	
	public void setFollowed(boolean followed) {
		isFollowed = followed;
	}
	
	/**
	 * Whether the channel broadcasts in 3D format.
	 * @return true if the channel broadcasts in 3D format. 
	 */
	public boolean is3D() {
    return is3D;
  }
	
	public boolean statusOfChat() {
		return statusOfChat;
	}

	public boolean statusOfSocialStream() {
		return statusOfSocialStream;
	}

	@Override
	public int hashCode() {
		// Mixes only channelId and type, matching equals; a null id or type contributes 0.
		final int prime = 47;
		int result = 1;
		result = prime * result
				+ ((channelId == null) ? 0 : channelId.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());

		return result;
	}

	/**
	 * Returns true if the channelId and the channel type are equal in the two
	 * objects. Important to note that <b>we do not consider videoId's</b>.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so instances of two different subclasses are never equal even when id
		// and type agree.
		if (getClass() != obj.getClass())
			return false;
		Channel other = (Channel) obj;
		// Null-aware id comparison: two channels with null ids are equal when their types also
		// match.
		if (channelId == null) {
			if (other.channelId != null)
				return false;
		} else if (!channelId.equals(other.channelId))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

}
