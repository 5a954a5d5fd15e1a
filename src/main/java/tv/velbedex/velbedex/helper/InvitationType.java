/*
 * Maps invitation channels to their short text codes and back.
 */
package tv.velbedex.velbedex.helper;

import quince.Strings;

public enum InvitationType {
    Unknown(null),
    Email("mail"),
    Sms("sms"),
    Facebook("fb"),
    Twitter("tweet");

    private final String text;

    InvitationType(final String type) {
        this.text = type;
    }

    public final String getText() {
        return text;
    }

    /**
     * @return {@link #Unknown} by default.
     */
    public static InvitationType fromString(final String text) {
        // Matching ignores case, so "SMS" gives Sms. Null, empty or unmatched text gives Unknown,
        // and Unknown itself is never matched because its text is null.
        if (!Strings.isNullOrEmpty(text)) {
            for (final InvitationType type : InvitationType.values()) {
                if (text.equalsIgnoreCase(type.text)) {
                    return type;
                }
            }
        }

        return Unknown;
    }
}
