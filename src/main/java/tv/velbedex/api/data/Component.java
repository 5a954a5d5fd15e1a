/*
 * Lists the known channel component types and maps strings to them. Any unrecognised string
 * becomes unknown instead of an error. Each constant's value equals its name, and toString returns
 * it.
 */
package tv.velbedex.api.data;

import java.util.HashMap;
import java.util.Map;

public enum Component {
    videos("videos"),
    social_stream("social_stream"),
    twitter_stream("twitter_stream"),
    slack_chat("slack_chat"),
    irc_chat("irc_chat"),
    uuchat("uuchat"),
    unknown("unknown");

    private final String value;

    Component(String v) {
        value = v;
    }

    @Override
    public final String toString() {
        return value;
    }

    private static final Map<String, Component> CONSTANTS = new HashMap<String, Component>();

    static {
        for (Component c : Component.values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    /**
     * For example, from("videos") returns videos, while from("chat") or from(null) returns
     * unknown.
     */
    public static Component from(String v) {
        final Component component = CONSTANTS.get(v);
        return component != null ? component : Component.unknown;
    }
}
