/*
 * Holds one channel's public details (titles, pictures, chat room and streaming addresses, links)
 * plus its social chat and social stream settings, as a serializable record of public mutable
 * fields. Values arrive positionally or field by field, can be duplicated with the copy
 * constructor, and are printed by name through toString.
 */
package tv.velbedex.gateway;

import java.io.Serializable;

import quince.MoreObjects;

import tv.velbedex.velbedex.gateway.SocialChatSettings;

public final class UserChannel implements Serializable
{
	public String channelId;
	public String title;
	public String channelDescription;
	public String picture;
	public String thumbnail;
	public String ircRoomName;
	public String ircServer;
	public String rtmpUrl;
	public String tinyUrl;
	public String url;
	public SocialChatSettings socialChatSettings;
	public boolean socialStreamEnabled;
	public boolean isVerizon;
	public String socialStreamPrefix;
	public String socialStreamSuffix;

	/**
	 * Leaves the String fields and socialChatSettings null and the booleans false.
	 */
	public UserChannel()
	{
	}

	/**
	 * Parameter order must match the field list exactly. Neighbouring Strings such as tinyUrl and
	 * url, or socialStreamPrefix and socialStreamSuffix, can be swapped without any compile error.
	 */
	public UserChannel(String channelId, String title, String channelDescription, String picture, String thumbnail,
			String ircRoomName, String ircServer, String rtmpUrl, String tinyUrl, String url,
			SocialChatSettings socialChatSettings, boolean socialStreamEnabled, boolean isVerizon,
			String socialStreamPrefix, String socialStreamSuffix)
	{
		this.channelId = channelId;
		this.title = title;
		this.channelDescription = channelDescription;
		this.picture = picture;
		this.thumbnail = thumbnail;
		this.ircRoomName = ircRoomName;
		this.ircServer = ircServer;
		this.rtmpUrl = rtmpUrl;
		this.tinyUrl = tinyUrl;
		this.url = url;
		this.socialChatSettings = socialChatSettings;
		this.socialStreamEnabled = socialStreamEnabled;
		this.isVerizon = isVerizon;
		this.socialStreamPrefix = socialStreamPrefix;
		this.socialStreamSuffix = socialStreamSuffix;
	}

	/**
	 * Shallow copy: the new instance shares obj's SocialChatSettings object, so changes made
	 * through one copy's settings are seen by the other. A null obj throws NullPointerException.
	 */
	public UserChannel(UserChannel obj)
	{
		this(obj.channelId, obj.title, obj.channelDescription, obj.picture, obj.thumbnail, obj.ircRoomName,
				obj.ircServer, obj.rtmpUrl, obj.tinyUrl, obj.url, obj.socialChatSettings, obj.socialStreamEnabled,
				obj.isVerizon, obj.socialStreamPrefix, obj.socialStreamSuffix);
	}

	/**
	 * Prints every field by name in declaration order, the nested settings included.
	 */
	@Override
	public final String toString()
	{
		return MoreObjects.toStringHelper(this)
			.add("channelId", channelId)
			.add("title", title)
			.add("channelDescription", channelDescription)
			.add("picture", picture)
			.add("thumbnail", thumbnail)
			.add("ircRoomName", ircRoomName)
			.add("ircServer", ircServer)
			.add("rtmpUrl", rtmpUrl)
			.add("tinyUrl", tinyUrl)
			.add("url", url)
			.add("socialChatSettings", socialChatSettings)
			.add("socialStreamEnabled", socialStreamEnabled)
			.add("isVerizon", isVerizon)
			.add("socialStreamPrefix", socialStreamPrefix)
			.add("socialStreamSuffix", socialStreamSuffix)
			.toString();
	}
}
