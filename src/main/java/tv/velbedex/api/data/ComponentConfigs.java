/*
 * Groups the per-component settings of a components response. Only three components have a
 * settings type here. Gson leaves a member null when its key is absent, and equals, hashCode and
 * toString accept that.
 */
package tv.velbedex.api.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ComponentConfigs implements Serializable {
    /**
     * Keys social_stream and irc_chat are the same strings as the values of
     * Component.social_stream and Component.irc_chat.
     */
    @SerializedName(value = "social_stream")
    public final ComponentConfigsSocialStream socialStream;
    @SerializedName(value = "irc_chat")
    public final ComponentConfigsIRCChat ircChat;
    /**
     * No annotation is needed because the field name already equals the JSON key.
     */
    public final ComponentConfigUuchat uuchat;

    public ComponentConfigs(ComponentConfigsSocialStream socialStream, ComponentConfigsIRCChat ircChat, ComponentConfigUuchat uuchat) {
        this.socialStream = socialStream;
        this.ircChat = ircChat;
        this.uuchat = uuchat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComponentConfigs that = (ComponentConfigs) o;

        // Two configs match when each section is null on both sides or equal on both.
        if (socialStream != null ? !socialStream.equals(that.socialStream) : that.socialStream != null)
            return false;
        if (ircChat != null ? !ircChat.equals(that.ircChat) : that.ircChat != null) return false;
        return uuchat != null ? uuchat.equals(that.uuchat) : that.uuchat == null;
    }

    @Override
    public int hashCode() {
        // Null sections add 0, so an empty configs object hashes to 0.
        int result = socialStream != null ? socialStream.hashCode() : 0;
        result = 31 * result + (ircChat != null ? ircChat.hashCode() : 0);
        result = 31 * result + (uuchat != null ? uuchat.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ComponentConfigs{" +
                "socialStream=" + socialStream +
                ", ircChat=" + ircChat +
                ", uuchat=" + uuchat +
                '}';
    }
}
