/*
 * Holds one recorded video with its counts, thumbnails, related-object links and owner as a
 * serializable value. Link wraps a related object's string id, and the links map is keyed by
 * relation name, e.g. "channel". equals and hashCode both cover all twelve fields, so two Videos
 * are equal only when every field, nested maps and Owner included, is equal.
 */
package tv.velbedex.api.data;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A recorded video of the REST API. Gson fills the fields by name under
 * LOWER_CASE_WITH_UNDERSCORES (createdAt from created_at, in epoch seconds). links names the
 * related objects; links.get("channel").id is the id of the channel the video was recorded on.
 */
public class Video implements Serializable {

    /**
     * A related object; the id arrives as a string.
     */
    public static class Link implements Serializable {
        /**
         * Kept as a string, so a caller needing a numeric id, such as a channel id, must parse it,
         * e.g. Long.parseLong("42").
         */
        public final String id;

        public Link(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Link link = (Link) o;

            // Null ids are equal to each other, so two links without id compare equal.
            return id != null ? id.equals(link.id) : link.id == null;
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Link{" +
                    "id='" + id + '\'' +
                    '}';
        }
    }

    public final long id;
    public final String title;
    @Nullable
    public final String description;
    @Nullable
    public final URL url;
    /**
     * Length in seconds; it may have a fraction.
     */
    public final double length;
    /**
     * Date holds milliseconds, so a created_at in epoch seconds must be multiplied by 1000 when it
     * is read.
     */
    public final Date createdAt;
    public final long likes;
    public final long views;
    public final Map<String, URL> thumbnail;
    @Nullable
    public final URL tinyurl;
    /**
     * Maps a relation name to its Link; a null map has no relations, so it must be checked before
     * calling get("channel").
     */
    @Nullable
    public final Map<String, Link> links;
    @Nullable
    public final Owner owner;

    /**
     * Stores the references as given; the maps are not copied, so a caller changing them later
     * changes this Video and its hash.
     */
    public Video(long id, String title, @Nullable String description, @Nullable URL url, double length, Date createdAt, long likes, long views, Map<String, URL> thumbnail, @Nullable URL tinyurl, @Nullable Map<String, Link> links, @Nullable Owner owner) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.url = url;
        this.length = length;
        this.createdAt = createdAt;
        this.likes = likes;
        this.views = views;
        this.thumbnail = thumbnail;
        this.tinyurl = tinyurl;
        this.links = links;
        this.owner = owner;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Video video = (Video) o;

        if (id != video.id) return false;
        // Double.compare instead of != makes NaN equal to NaN and tells 0.0 from -0.0, matching
        // the bit-pattern hash below.
        if (Double.compare(length, video.length) != 0) return false;
        if (likes != video.likes) return false;
        if (views != video.views) return false;
        if (title != null ? !title.equals(video.title) : video.title != null) return false;
        if (description != null ? !description.equals(video.description) : video.description != null) return false;
        // As in Owner, URL and URL-map comparisons here go through URL.equals, which resolves host
        // names.
        if (url != null ? !url.equals(video.url) : video.url != null) return false;
        if (createdAt != null ? !createdAt.equals(video.createdAt) : video.createdAt != null) return false;
        if (thumbnail != null ? !thumbnail.equals(video.thumbnail) : video.thumbnail != null) return false;
        if (tinyurl != null ? !tinyurl.equals(video.tinyurl) : video.tinyurl != null) return false;
        if (links != null ? !links.equals(video.links) : video.links != null) return false;
        return owner != null ? owner.equals(video.owner) : video.owner == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        // Hashes the double through its bit pattern, as Double.hashCode does; e.g. length 1.5 has
        // bits 0x3FF8000000000000, and XOR of the halves gives 0x3FF80000.
        long lengthBits = Double.doubleToLongBits(length);
        result = 31 * result + (int) (lengthBits ^ (lengthBits >>> 32));
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        // likes and views are folded like id, so counts above 2^31 still affect the hash.
        result = 31 * result + (int) (likes ^ (likes >>> 32));
        result = 31 * result + (int) (views ^ (views >>> 32));
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        result = 31 * result + (tinyurl != null ? tinyurl.hashCode() : 0);
        result = 31 * result + (links != null ? links.hashCode() : 0);
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Text fields are quoted, so a null title prints as 'null' and reads the same as the text
        // "null".
        return "Video{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", url=" + url +
                ", length=" + length +
                ", createdAt=" + createdAt +
                ", likes=" + likes +
                ", views=" + views +
                ", thumbnail=" + thumbnail +
                ", tinyurl=" + tinyurl +
                ", links=" + links +
                ", owner=" + owner +
                '}';
    }
}
