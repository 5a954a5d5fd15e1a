/*
 * Serializable holder for an IRC server and room name, with a copy constructor and a readable
 * toString.
 */
package tv.velbedex.gateway;

import java.io.Serializable;

import quince.MoreObjects;

/**
 * IRC chat settings: server and room name.
 */
public final class IRCChatSettings implements Serializable {
	public String server;
	public String roomName;
	
	
	public IRCChatSettings() {
		super();
	}
	
	/**
	 * Takes the room name first and the server second.
	 */
	public IRCChatSettings(String roomName, String server) {
		this();
		this.roomName = roomName;
		this.server = server;
	}
	
	/**
	 * Copies both references from other, which must not be null.
	 */
	public IRCChatSettings(IRCChatSettings other) {
		this(other.roomName, other.server);
	}
	
	
	@Override
	public final String toString() {
		return MoreObjects.toStringHelper(this)
				.add("roomName", roomName)
				.add("server", server)
				.toString();
	}
}
