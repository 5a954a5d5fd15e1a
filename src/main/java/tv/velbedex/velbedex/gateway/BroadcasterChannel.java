/*
 * Mutable holder for one channel's listing data: identifiers, titles, broadcaster details, counts,
 * URLs, status strings and flags. It can be filled field by field after the no-argument
 * constructor, set all at once through the positional constructor, or copied from another
 * instance. Every field is public, and no value is checked.
 */
package tv.velbedex.velbedex.gateway;

public final class BroadcasterChannel {
	public String channelId;
	public String streamId;
	public String channelTitle;
	public String broadcasterName;
	public String broadcasterAvatarUrl;
	/**
	 * Counts such as this one, totalViewNumber and followerNumber are held as strings, so
	 * arithmetic on them needs parsing first.
	 */
	public String viewerNumber;
	public String totalViewNumber;
	/**
	 * The only numeric field; the others are Strings or booleans.
	 */
	public double crowdSize;
	public String thumbnailUrl;
	public String status;
	public String statusOfChat;
	public String statusOfSocialStream;
	public String liveHttpUrl;
	public String smoothStreamingUrl;
	public String textOnlyDescription;
	public String startDate;
	public String tagline;
	public boolean isFeatured;
	public boolean isGeoLocked;
	public String followerNumber;
	public boolean followed;
	public boolean orderedFirst;
	public String tinyUrl;

	/**
	 * Leaves every String null, crowdSize 0.0 and every flag false until assigned.
	 */
	public BroadcasterChannel() {
		
	}
	
	/**
	 * Arguments are positional and mostly Strings, so swapping two of them still compiles; keep
	 * this order matched to the copy constructor below.
	 */
	public BroadcasterChannel(
			String channelId,
			String streamId,
			String channelTitle,
			String broadcasterName,
			String broadcasterAvatarUrl,
			String viewerNumber,
			String totalViewNumber,
			double crowdSize,
			String thumbnailUrl,
			String status,
			String statusOfChat,
			String statusOfSocialStream,
			String liveHttpUrl,
			String smoothStreamingUrl,
			String textOnlyDescription,
			String startDate,
			String tagline,
			boolean isFeatured,
			boolean isGeoLocked,
			String followerNumber,
			boolean followed,
			boolean orderedFirst,
			String tinyUrl
		) {
		this.channelId = channelId;
		this.streamId = streamId;
		this.channelTitle = channelTitle;
		this.broadcasterName= broadcasterName;
		this.broadcasterAvatarUrl = broadcasterAvatarUrl;
		this.viewerNumber = viewerNumber;
		this.totalViewNumber = totalViewNumber;
		this.crowdSize = crowdSize;
		this.thumbnailUrl = thumbnailUrl;
		this.status = status;
		this.statusOfChat = statusOfChat;
		this.statusOfSocialStream = statusOfSocialStream;
		this.liveHttpUrl = liveHttpUrl;
		this.smoothStreamingUrl = smoothStreamingUrl;
		this.textOnlyDescription = textOnlyDescription;
		this.startDate = startDate;
		this.tagline = tagline;
		this.isFeatured = isFeatured;
		this.isGeoLocked = isGeoLocked;
		this.followerNumber = followerNumber;
		this.followed = followed;
		this.orderedFirst = orderedFirst;
		this.tinyUrl = tinyUrl;
	}

	/**
	 * Copies every field through the positional constructor; since the fields are Strings, a
	 * double and booleans, the copy shares no mutable state with the source. A null argument
	 * throws NullPointerException.
	 */
	public BroadcasterChannel(BroadcasterChannel broadcasterChannel) {
		this(
				broadcasterChannel.channelId,
				broadcasterChannel.streamId,
				broadcasterChannel.channelTitle,
				broadcasterChannel.broadcasterName,
				broadcasterChannel.broadcasterAvatarUrl,
				broadcasterChannel.viewerNumber,
				broadcasterChannel.totalViewNumber,
				broadcasterChannel.crowdSize,
				broadcasterChannel.thumbnailUrl,
				broadcasterChannel.status,
				broadcasterChannel.statusOfChat,
				broadcasterChannel.statusOfSocialStream,
				broadcasterChannel.liveHttpUrl,
				broadcasterChannel.smoothStreamingUrl,
				broadcasterChannel.textOnlyDescription,
				broadcasterChannel.startDate,
				broadcasterChannel.tagline,
				broadcasterChannel.isFeatured,
				broadcasterChannel.isGeoLocked,
				broadcasterChannel.followerNumber,
				broadcasterChannel.followed,
				broadcasterChannel.orderedFirst,
				broadcasterChannel.tinyUrl
			);
	}
}
