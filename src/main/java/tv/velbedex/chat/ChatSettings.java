/*
 * Immutable value telling whether chat is on and which server and room to use, with equality and
 * hashing over all three fields.
 */
package tv.velbedex.chat;

import javax.annotation.Nullable;

public class ChatSettings
{
    public final String serverName;
    public final String roomName;
    public final boolean enabled;

    public ChatSettings(boolean enabled, String serverName, String roomName)
    {
        this.enabled = enabled;
        this.serverName = serverName;
        this.roomName = roomName;
    }

    /**
     * Names are null here; ChatProducer's subscriber ignores them anyway when enabled is false.
     */
    public static ChatSettings createDisabled() {
        return new ChatSettings(false, null, null);
    }

    @Override
    public boolean equals(@Nullable Object o)
    {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals a plain ChatSettings.
        if (o == null || getClass() != o.getClass()) return false;

        ChatSettings that = (ChatSettings) o;

        if (enabled != that.enabled) return false;
        // Null-aware: two null server names match, null against a non-null name does not.
        if (serverName != null ? !serverName.equals(that.serverName) : that.serverName != null)
            return false;
        return roomName != null ? roomName.equals(that.roomName) : that.roomName == null;

    }

    @Override
    public int hashCode()
    {
        // Folds the fields with multiplier 31 and counts null as 0, matching equals;
        // createDisabled() hashes to 0, since 0, then 31*0+0, then 31*0+0.
        int result = serverName != null ? serverName.hashCode() : 0;
        result = 31 * result + (roomName != null ? roomName.hashCode() : 0);
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ChatSettings{" +
                "serverName='" + serverName + '\'' +
                ", roomName='" + roomName + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
