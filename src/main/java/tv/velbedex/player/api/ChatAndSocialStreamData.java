/*
 * Immutable value holder for chat and social stream setup: two enabled flags plus optional nested
 * settings objects. Each class compares field by field and has a matching hash code and a readable
 * toString. The nested settings classes are Serializable; the outer class is not.
 */
package tv.velbedex.player.api;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Initial chat and social stream configuration data.
 */
public final class ChatAndSocialStreamData
{
	public final boolean chatEnabled;
	public final boolean socialStreamEnabled;
	@Nullable public final ChatSettings chat;
	@Nullable public final SocialStreamSettings socialStream;

	/**
	 * Stores the arguments as given. Null settings are accepted whatever the enabled flags say, so
	 * chat may be null even when chatEnabled is true.
	 */
	public ChatAndSocialStreamData(final boolean chatEnabled, final boolean socialStreamEnabled, @Nullable final ChatSettings chat, @Nullable final SocialStreamSettings socialStream) {
		this.chatEnabled = chatEnabled;
		this.socialStreamEnabled = socialStreamEnabled;
		this.chat = chat;
		this.socialStream = socialStream;
	}

	@Override
	public boolean equals(@Nullable final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final ChatAndSocialStreamData that = (ChatAndSocialStreamData) o;

		// A nullable field matches when both sides are null, or when equals on this side's value
		// holds. The doubled negation on socialStream is the same null-safe test written inverted.
		return chatEnabled == that.chatEnabled
				&& socialStreamEnabled == that.socialStreamEnabled
				&& (chat != null ? chat.equals(that.chat) : that.chat == null)
				&& !(socialStream != null ? !socialStream.equals(that.socialStream) : that.socialStream != null);
	}

	@Override
	public int hashCode() {
		// Folds fields in the same order equals uses, with multiplier 31. Example: both flags true
		// and both settings null give 1, then 32, then 992, then 30752.
		int result = (chatEnabled ? 1 : 0);
		result = 31 * result + (socialStreamEnabled ? 1 : 0);
		result = 31 * result + (chat != null ? chat.hashCode() : 0);
		result = 31 * result + (socialStream != null ? socialStream.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Null settings are appended as the text null by StringBuilder.append.
		final StringBuilder sb = new StringBuilder("ChatAndSocialStreamData{");
		sb.append("chatEnabled=").append(chatEnabled);
		sb.append(", socialStreamEnabled=").append(socialStreamEnabled);
		sb.append(", chat=").append(chat);
		sb.append(", socialStream=").append(socialStream);
		sb.append('}');
		return sb.toString();
	}


	/**
	 * Social stream configuration data.
	 */
	public static final class SocialStreamSettings implements Serializable
	{
		@Nullable public final String prefix;
		@Nullable public final String suffix;

		public SocialStreamSettings(@Nullable final String prefix, @Nullable final String suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
		}

		@Override
		public boolean equals(@Nullable final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			final SocialStreamSettings that = (SocialStreamSettings) o;

			// Equal when prefix and suffix each match, with null equal only to null.
			return !(prefix != null ? !prefix.equals(that.prefix) : that.prefix != null)
					&& !(suffix != null ? !suffix.equals(that.suffix) : that.suffix != null);
		}

		@Override
		public int hashCode() {
			int result = (prefix != null ? prefix.hashCode() : 0);
			result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("SocialStreamSettings{");
			// String values are shown in single quotes; a null value is printed as 'null'.
			sb.append("prefix='").append(prefix).append('\'');
			sb.append(", suffix='").append(suffix).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Chat configuration data.
	 */
	public static final class ChatSettings implements Serializable
	{
		@Nullable public final String serverName;
		@Nullable public final String roomName;

		public ChatSettings(@Nullable final String serverName, @Nullable final String roomName) {
			this.serverName = serverName;
			this.roomName = roomName;
		}

		@Override
		public boolean equals(@Nullable final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			final ChatSettings that = (ChatSettings) o;

			// Compares serverName and roomName null-safely, so two settings with both fields null
			// are equal, and both hash to 0.
			return !(serverName != null ? !serverName.equals(that.serverName) : that.serverName != null)
					&& !(roomName != null ? !roomName.equals(that.roomName) : that.roomName != null);
		}

		@Override
		public int hashCode() {
			int result = (serverName != null ? serverName.hashCode() : 0);
			result = 31 * result + (roomName != null ? roomName.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("ChatSettings{");
			sb.append("serverName='").append(serverName).append('\'');
			sb.append(", roomName='").append(roomName).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}
}
