/*
 * Abstract, serializable base for live, recorded and upcoming entries, holding their common
 * display fields; all but isFollowed are final. Equality and hash use only channelId and type. Two
 * entries of the same kind from the same channel therefore compare equal even if id, title or date
 * differ, and subclasses narrow this by comparing more fields.
 */
package tv.velbedex.channel;

import java.io.Serializable;

public abstract class Channel implements Serializable {

    public enum ChannelType {
        LIVE,
        RECORDED,
        UPCOMING
    }

    public final ChannelType type;
    public final long id;
    /**
     * Boxed and may be null; equals treats two null channel ids as equal.
     */
    public final Long channelId;
    public final String channelTitle;
    public final String title;
    public final String description;
    public final String thumbnailUrl;
    public final long date;

    /**
     * Mutable and left out of equals and hashCode, so changing it does not move an entry within a
     * hash set.
     */
    public boolean isFollowed;

    /**
     * Package-private, so only subclasses in this package can build entries.
     */
    Channel(final ChannelType type, final long id, final Long channelId, final String channelTitle, final String title, final String description,
            final String thumbnailUrl, final long date, final boolean isFollowed) {
        this.type = type;
        this.id = id;
        this.channelId = channelId;
        this.channelTitle = channelTitle;
        this.title = title;
        this.description = description;
        this.thumbnailUrl = thumbnailUrl;
        this.date = date;
        this.isFollowed = isFollowed;
    }


    @Override
    public int hashCode() {
        final int prime = 47;
        int result = 1;
        // The result is 47 * (47 + channelIdHash) + typeHash, with 0 standing in for a null part.
        result = prime * result + ((channelId == null) ? 0 : channelId.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // getClass rather than instanceof, so a subclass instance never equals an instance of its
        // parent even with matching fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Channel other = (Channel) obj;
        if (channelId == null) {
            if (other.channelId != null) {
                return false;
            }
        } else if (!channelId.equals(other.channelId)) {
            return false;
        }

        return type == other.type;
    }
}
