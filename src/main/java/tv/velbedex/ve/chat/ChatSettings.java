/*
 * Immutable chat settings: whether chat is on, plus server and room names. equals and hashCode
 * compare all three fields and accept null names, so equal settings can be spotted by value.
 */
package tv.velbedex.ve.chat;

import javax.annotation.Nullable;

public class ChatSettings {
	public final String serverName;
	public final String roomName;
	public final boolean enabled;

	public ChatSettings(boolean enabled, String serverName, String roomName) {
		this.enabled = enabled;
		this.serverName = serverName;
		this.roomName = roomName;
	}

	/**
	 * Null server and room; ChatProducer clears its server and room when enabled is false anyway.
	 */
	public static ChatSettings createDisabled() {
		return new ChatSettings(false, null, null);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ChatSettings that = (ChatSettings) o;

		if (enabled != that.enabled) return false;
		if (serverName != null ? !serverName.equals(that.serverName) : that.serverName != null) return false;
		return !(roomName != null ? !roomName.equals(that.roomName) : that.roomName != null);
	}

	@Override
	public int hashCode() {
		int result = serverName != null ? serverName.hashCode() : 0;
		result = 31 * result + (roomName != null ? roomName.hashCode() : 0);
		// The enabled flag counts as 1 or 0 in the hash.
		result = 31 * result + (enabled ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ChatSettings{" +
				"serverName='" + serverName + '\'' +
				", roomName='" + roomName + '\'' +
				", enabled=" + enabled +
				'}';
	}
}
