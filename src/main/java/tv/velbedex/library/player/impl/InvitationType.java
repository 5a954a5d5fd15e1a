/*
 * Invitation channels, each mapped to a short text code, with Unknown used for codes that match no
 * channel.
 */
package tv.velbedex.library.player.impl;

import com.google.common.base.Strings;

public enum InvitationType {
	Unknown(null),
	Email("mail"),
	Sms("sms"),
	Facebook("fb"),
	Twitter("tweet");

	private final String text;

	private InvitationType(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * Matching ignores case, so "SMS" gives Sms. Null, empty or unmatched text gives Unknown;
	 * Unknown's null text never matches, because equalsIgnoreCase(null) is false.
	 */
	public static InvitationType fromString(String text) {
		if (!Strings.isNullOrEmpty(text)) {
			for (InvitationType inv : InvitationType.values()) {
				if (text.equalsIgnoreCase(inv.text)) {
					return inv;
				}
			}
		}
		return Unknown;
	}
}
