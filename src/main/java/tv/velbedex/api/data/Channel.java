/*
 * Holds one channel as an immutable, Serializable record that Gson fills from API JSON. Gson sets
 * the final fields reflectively and follows the snake_case naming policy, except for the url key,
 * which is redirected to nameUrlFragment. Fields not marked @Nullable must be present, because
 * equals and hashCode call methods on them directly. Nullable fields go through null-aware checks
 * in equals, hashCode and toString.
 */
package tv.velbedex.api.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class Channel implements Serializable {
    public final long id;
    public final String title;
    /**
     * Explicit JSON key, overriding the name the naming policy would derive.
     */
    @SerializedName(value = "url")
    public final String nameUrlFragment;
    public final ChannelStatus status;
    public final Map<String, URL> picture;
    @Nullable
    public final String description;
    @Nullable
    public final List<String> tags;
    @Nullable
    public final ChannelStats stats;
    @Nullable
    public final Date lastBroadcastAt;
    @Nullable
    public final URL tinyurl;
    @Nullable
    public final Map<String, URL> thumbnail;
    @Nullable
    public final Owner owner;

    /**
     * Stores every argument as given, so the maps, list and Date stay shared with the caller.
     */
    public Channel(long id, String title, String nameUrlFragment, ChannelStatus status, Map<String, URL> picture, @Nullable String description, @Nullable List<String> tags, @Nullable ChannelStats stats, @Nullable Date lastBroadcastAt, @Nullable URL tinyurl, @Nullable Map<String, URL> thumbnail, @Nullable Owner owner) {
        this.id = id;
        this.title = title;
        this.nameUrlFragment = nameUrlFragment;
        this.status = status;
        this.picture = picture;
        this.description = description;
        this.tags = tags;
        this.stats = stats;
        this.lastBroadcastAt = lastBroadcastAt;
        this.tinyurl = tinyurl;
        this.thumbnail = thumbnail;
        this.owner = owner;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // plain Channel, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        Channel channel = (Channel) o;

        if (id != channel.id) return false;
        if (!title.equals(channel.title)) return false;
        if (!nameUrlFragment.equals(channel.nameUrlFragment)) return false;
        // Enum constants are singletons, so comparing references is enough.
        if (status != channel.status) return false;
        if (!picture.equals(channel.picture)) return false;
        // A nullable field matches when it is null on both sides, or non-null and equal on both.
        if (description != null ? !description.equals(channel.description) : channel.description != null)
            return false;
        if (tags != null ? !tags.equals(channel.tags) : channel.tags != null) return false;
        if (stats != null ? !stats.equals(channel.stats) : channel.stats != null) return false;
        if (lastBroadcastAt != null ? !lastBroadcastAt.equals(channel.lastBroadcastAt) : channel.lastBroadcastAt != null)
            return false;
        if (tinyurl != null ? !tinyurl.equals(channel.tinyurl) : channel.tinyurl != null)
            return false;
        if (thumbnail != null ? !thumbnail.equals(channel.thumbnail) : channel.thumbnail != null)
            return false;
        return owner != null ? owner.equals(channel.owner) : channel.owner == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high half onto its low half. For example,
        // id 4294967297 (2^32 + 1) gives 0x100000001, which truncates to 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + title.hashCode();
        result = 31 * result + nameUrlFragment.hashCode();
        result = 31 * result + status.hashCode();
        result = 31 * result + picture.hashCode();
        // Null fields add 0, which keeps the hash consistent with the null-aware equals.
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (stats != null ? stats.hashCode() : 0);
        result = 31 * result + (lastBroadcastAt != null ? lastBroadcastAt.hashCode() : 0);
        result = 31 * result + (tinyurl != null ? tinyurl.hashCode() : 0);
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A null description prints as 'null' inside the quotes.
        return "Channel{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", nameUrlFragment='" + nameUrlFragment + '\'' +
                ", status=" + status +
                ", picture=" + picture +
                ", description='" + description + '\'' +
                ", tags=" + tags +
                ", stats=" + stats +
                ", lastBroadcastAt=" + lastBroadcastAt +
                ", tinyurl=" + tinyurl +
                ", thumbnail=" + thumbnail +
                ", owner=" + owner +
                '}';
    }
}
