/*
 * Holds a user's id, name and optional picture map as a serializable value with equality over all
 * three fields.
 */
package tv.velbedex.api.data;

import java.io.Serializable;
import java.net.URL;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The user who owns a channel or a video. picture is keyed by size, like Channel.picture.
 */
public class Owner implements Serializable {
    public final long id;
    public final String username;
    @Nullable
    public final Map<String, URL> picture;

    public Owner(long id, String username, @Nullable Map<String, URL> picture) {
        this.id = id;
        this.username = username;
        this.picture = picture;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Owner owner = (Owner) o;

        if (id != owner.id) return false;
        if (username != null ? !username.equals(owner.username) : owner.username != null) return false;
        // Picture maps are equal when they hold the same keys mapped to equal URLs; URL.equals
        // compares resolved hosts, so this comparison can do a network lookup.
        return picture != null ? picture.equals(owner.picture) : owner.picture == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its two halves, as Long.hashCode does; e.g. id
        // 5 gives 5, since its upper half is 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (picture != null ? picture.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Owner{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", picture=" + picture +
                '}';
    }
}
