/*
 * Holds a logged-in user: session id, profile strings, a set of benefits, an optional Twitter
 * token pair and a list of channels, each channel carrying its own social chat text. Every class
 * here is a value type whose equals and hashCode compare each of its own fields null-safely (two
 * nulls match), so comparing two users also compares their Twitter accounts and, element by
 * element, their channels and those channels' chat settings. All fields are final, but the set and
 * list are stored as passed, so they must not be mutated after construction.
 */
package tv.velbedex.ve.remoteservice.data;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * The logged in user as loginMobile returns it, and as the session rebuilds it from the stored
 * login. Equality covers every field, so a filter that holds a user changes when the user does.
 */
public class RemoteUser extends RgwResponse implements Serializable {

	/**
	 * A token and secret pair; two accounts are equal only when both strings match or are both
	 * null.
	 */
	public static class TwitterAccount implements Serializable {
		public final String accessToken;
		public final String accessSecret;

		public TwitterAccount(String accessToken, String accessSecret) {
			this.accessToken = accessToken;
			this.accessSecret = accessSecret;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			TwitterAccount that = (TwitterAccount) o;

			// Null-safe comparison: a null field matches only a null field; otherwise
			// String.equals decides, so equal text in different String objects still counts as
			// equal.
			if (accessToken != null ? !accessToken.equals(that.accessToken) : that.accessToken != null) return false;
			return accessSecret != null ? accessSecret.equals(that.accessSecret) : that.accessSecret == null;
		}

		@Override
		public int hashCode() {
			// Hash combines both fields as 31*h(token)+h(secret), with null counting as 0; for
			// example token "a" (97) and secret "b" (98) give 31*97+98 = 3105.
			int result = accessToken != null ? accessToken.hashCode() : 0;
			result = 31 * result + (accessSecret != null ? accessSecret.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Text put before and after the messages posted to the social stream.
	 */
	public static class SocialChatSettings implements Serializable {
		public final String prefix;
		public final String suffix;

		public SocialChatSettings(String prefix, String suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// getClass is compared instead of instanceof, so an instance of a subclass is never
			// equal to a SocialChatSettings itself.
			if (o == null || getClass() != o.getClass()) return false;

			SocialChatSettings that = (SocialChatSettings) o;

			if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) return false;
			return suffix != null ? suffix.equals(that.suffix) : that.suffix == null;
		}

		@Override
		public int hashCode() {
			int result = prefix != null ? prefix.hashCode() : 0;
			result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
			return result;
		}
	}

	/**
	 * One channel of the user; channelCode is the channel id as a string.
	 */
	public static class UserChannel implements Serializable {
		public final String channelCode;
		public final String ircRoomName;
		public final String tinyUrl;
		public final String ircServer;
		public final String title;
		public final boolean socialStreamEnabled;
		public final SocialChatSettings socialChatSettings;
		public final String thumbnail;

		/**
		 * Keep the argument order in mind when calling: six of the eight parameters are Strings,
		 * so swapped arguments still compile.
		 */
		public UserChannel(String channelCode, String ircRoomName, String tinyUrl, String ircServer, String title,
				boolean socialStreamEnabled, SocialChatSettings socialChatSettings, String thumbnail) {
			this.channelCode = channelCode;
			this.ircRoomName = ircRoomName;
			this.tinyUrl = tinyUrl;
			this.ircServer = ircServer;
			this.title = title;
			this.socialStreamEnabled = socialStreamEnabled;
			this.socialChatSettings = socialChatSettings;
			this.thumbnail = thumbnail;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			UserChannel that = (UserChannel) o;

			// The boolean is compared directly because a primitive has no null case.
			if (socialStreamEnabled != that.socialStreamEnabled) return false;
			if (channelCode != null ? !channelCode.equals(that.channelCode) : that.channelCode != null) return false;
			if (ircRoomName != null ? !ircRoomName.equals(that.ircRoomName) : that.ircRoomName != null) return false;
			if (tinyUrl != null ? !tinyUrl.equals(that.tinyUrl) : that.tinyUrl != null) return false;
			if (ircServer != null ? !ircServer.equals(that.ircServer) : that.ircServer != null) return false;
			if (title != null ? !title.equals(that.title) : that.title != null) return false;
			// Delegates to SocialChatSettings.equals, so two channels with distinct settings
			// objects but the same prefix and suffix are equal.
			if (socialChatSettings != null ? !socialChatSettings.equals(that.socialChatSettings) : that.socialChatSettings != null) return false;
			return thumbnail != null ? thumbnail.equals(that.thumbnail) : that.thumbnail == null;
		}

		@Override
		public int hashCode() {
			int result = channelCode != null ? channelCode.hashCode() : 0;
			result = 31 * result + (ircRoomName != null ? ircRoomName.hashCode() : 0);
			result = 31 * result + (tinyUrl != null ? tinyUrl.hashCode() : 0);
			result = 31 * result + (ircServer != null ? ircServer.hashCode() : 0);
			result = 31 * result + (title != null ? title.hashCode() : 0);
			// The boolean contributes 1 or 0 to the running hash.
			result = 31 * result + (socialStreamEnabled ? 1 : 0);
			result = 31 * result + (socialChatSettings != null ? socialChatSettings.hashCode() : 0);
			result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
			return result;
		}
	}

	public final String sessionId;
	public final String displayName;
	public final String fullName;
	public final String userName;
	public final String email;
	/**
	 * Compared with Set.equals, so the same benefits in any iteration order give equal users.
	 */
	public final Set<String> benefits;
	public final String profilePicture;
	public final TwitterAccount twitter;
	/**
	 * Compared with List.equals, so the same channels in a different order make the users unequal.
	 */
	public final List<UserChannel> channels;

	/**
	 * The set and list references are kept as given, not copied; changing them later changes
	 * equals and hashCode, which would lose the user inside a HashSet or HashMap key.
	 */
	public RemoteUser(String sessionId, String displayName, String fullName, String userName, String email,
			Set<String> benefits, String profilePicture, TwitterAccount twitter, List<UserChannel> channels) {
		this.sessionId = sessionId;
		this.displayName = displayName;
		this.fullName = fullName;
		this.userName = userName;
		this.email = email;
		this.benefits = benefits;
		this.profilePicture = profilePicture;
		this.twitter = twitter;
		this.channels = channels;
	}

	/**
	 * Only the fields declared here are compared; the success flag and error inherited from
	 * RgwResponse take no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RemoteUser that = (RemoteUser) o;

		if (sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null) return false;
		if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) return false;
		if (fullName != null ? !fullName.equals(that.fullName) : that.fullName != null) return false;
		if (userName != null ? !userName.equals(that.userName) : that.userName != null) return false;
		if (email != null ? !email.equals(that.email) : that.email != null) return false;
		if (benefits != null ? !benefits.equals(that.benefits) : that.benefits != null) return false;
		if (profilePicture != null ? !profilePicture.equals(that.profilePicture) : that.profilePicture != null) return false;
		if (twitter != null ? !twitter.equals(that.twitter) : that.twitter != null) return false;
		return channels != null ? channels.equals(that.channels) : that.channels == null;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, in the same order; a field added to one of the two
		// methods must be added to the other, or equal users could hash differently.
		int result = sessionId != null ? sessionId.hashCode() : 0;
		result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
		result = 31 * result + (fullName != null ? fullName.hashCode() : 0);
		result = 31 * result + (userName != null ? userName.hashCode() : 0);
		result = 31 * result + (email != null ? email.hashCode() : 0);
		result = 31 * result + (benefits != null ? benefits.hashCode() : 0);
		result = 31 * result + (profilePicture != null ? profilePicture.hashCode() : 0);
		result = 31 * result + (twitter != null ? twitter.hashCode() : 0);
		// The multiply-and-add may overflow; Java int arithmetic wraps around, which is harmless
		// for a hash value.
		result = 31 * result + (channels != null ? channels.hashCode() : 0);
		return result;
	}
}
