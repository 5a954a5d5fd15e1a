/*
 * Holds one upcoming featured event together with the channel and user it belongs to, as a
 * serializable record of public mutable fields. Callers either fill the fields after the
 * no-argument constructor or pass all nineteen values positionally. The copy constructor goes
 * through that positional constructor, and toString prints every field by name for logging.
 */
package tv.velbedex.gateway;

import java.io.Serializable;

import quince.MoreObjects;

public final class UpcomingFeaturedEvent implements Serializable
{
	public String channelId;
	public boolean channelIsLive;
	public String channelPicture;
	public String channelPictureFeatured;
	public String channelTitle;
	public String channelUrl;
	public String eventDescription;
	public String eventFollower;
	public String eventId;
	public boolean eventIsFeatured;
	public String eventLength;
	public String eventStartPst;
	public String eventTitle;
	public boolean followed;
	public String userFullname;
	public String userId;
	public String userName;
	public String statusOfChat;
	public String statusOfSocialStream;

	/**
	 * Leaves every String field null and every boolean false until the caller assigns them.
	 */
	public UpcomingFeaturedEvent()
	{
	}

	/**
	 * Parameters are positional and many neighbours share a type, so swapping two String or
	 * boolean arguments still compiles. When adding a field, change this list, the copy
	 * constructor and toString together.
	 */
	public UpcomingFeaturedEvent(String channelId, boolean channelIsLive, String channelPicture, String channelPictureFeatured, String channelTitle,
			String channelUrl, String eventDescription, String eventFollower, String eventId, boolean eventIsFeatured,
			String eventLength, String eventStartPst, String eventTitle, boolean followed, String userFullname,
			String userId, String userName, String statusOfChat, String statusOfSocialStream)
	{
		this.channelId = channelId;
		this.channelIsLive = channelIsLive;
		this.channelPicture = channelPicture;
		this.channelPictureFeatured = channelPictureFeatured;
		this.channelTitle = channelTitle;
		this.channelUrl = channelUrl;
		this.eventDescription = eventDescription;
		this.eventFollower = eventFollower;
		this.eventId = eventId;
		this.eventIsFeatured = eventIsFeatured;
		this.eventLength = eventLength;
		this.eventStartPst = eventStartPst;
		this.eventTitle = eventTitle;
		this.followed = followed;
		this.userFullname = userFullname;
		this.userId = userId;
		this.userName = userName;
		this.statusOfChat = statusOfChat;
		this.statusOfSocialStream = statusOfSocialStream;
	}

	/**
	 * Makes a shallow copy by passing each field of obj to the positional constructor; a null obj
	 * throws NullPointerException as soon as its first field is read.
	 */
	public UpcomingFeaturedEvent(UpcomingFeaturedEvent obj)
	{
		this(obj.channelId, obj.channelIsLive, obj.channelPicture, obj.channelPictureFeatured, obj.channelTitle,
				obj.channelUrl, obj.eventDescription, obj.eventFollower, obj.eventId, obj.eventIsFeatured,
				obj.eventLength, obj.eventStartPst, obj.eventTitle, obj.followed, obj.userFullname,
				obj.userId, obj.userName, obj.statusOfChat, obj.statusOfSocialStream);
	}

	/**
	 * Lists every field under its own name in declaration order; a field left out here would never
	 * show up in logs.
	 */
	@Override
	public final String toString()
	{
		return MoreObjects.toStringHelper(this)
			.add("channelId", channelId)
			.add("channelIsLive", channelIsLive)
			.add("channelPicture", channelPicture)
			.add("channelPictureFeatured", channelPictureFeatured)
			.add("channelTitle", channelTitle)
			.add("channelUrl", channelUrl)
			.add("eventDescription", eventDescription)
			.add("eventFollower", eventFollower)
			.add("eventId", eventId)
			.add("eventIsFeatured", eventIsFeatured)
			.add("eventLength", eventLength)
			.add("eventStartPst", eventStartPst)
			.add("eventTitle", eventTitle)
			.add("followed", followed)
			.add("userFullname", userFullname)
			.add("userId", userId)
			.add("userName", userName)
			.add("statusOfChat", statusOfChat)
			.add("statusOfSocialStream", statusOfSocialStream)
			.toString();
	}
}
