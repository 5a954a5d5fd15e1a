/*
 * Serializable owner of a media entry, made of a numeric id, a username and a MediaPicture, all
 * three used in equality and hash.
 */
package tv.velbedex.api.data.media;

import java.io.Serializable;

import javax.annotation.Nullable;

public class MediaOwner implements Serializable {

    public final long id;
    public final String username;
    public final MediaPicture picture;

    public MediaOwner(final long id, final String username, final MediaPicture picture) {
        this.id = id;
        this.username = username;
        this.picture = picture;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MediaOwner that = (MediaOwner) o;

        // None of the fields are null-checked, so each must be set; picture equality compares its
        // href and rel.
        return id == that.id && username.equals(that.username) && picture.equals(that.picture);

    }

    @Override public int hashCode() {
        // Folds the 64-bit id into an int as MediaData does; for example id 5 gives 5, since its
        // high half is 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + username.hashCode();
        result = 31 * result + picture.hashCode();
        return result;
    }

    @Override public String toString() {
        return "MediaOwner{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", picture=" + picture +
                '}';
    }
}
