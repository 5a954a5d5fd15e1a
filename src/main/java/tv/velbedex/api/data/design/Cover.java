/*
 * Immutable, serializable pair of colours for a cover with value equality: two instances are equal
 * when both colours are equal, and the hash combines the same two fields in order, so equal covers
 * hash alike.
 */
package tv.velbedex.api.data.design;

import java.io.Serializable;

import javax.annotation.Nullable;

public class Cover implements Serializable {

    public final Color backgroundColor;
    public final Color textColor;

    public Cover(final Color backgroundColor, final Color textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Cover cover = (Cover) o;

        // Both colours must be non-null, since equals and hashCode call methods on them directly
        // without a null check.
        return backgroundColor.equals(cover.backgroundColor) && textColor.equals(cover.textColor);

    }

    @Override public int hashCode() {
        int result = backgroundColor.hashCode();
        result = 31 * result + textColor.hashCode();
        return result;
    }

    @Override public String toString() {
        return "Cover{" +
                "backgroundColor=" + backgroundColor +
                ", textColor=" + textColor +
                '}';
    }

}
