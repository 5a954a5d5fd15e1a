/*
 * Groups a Cover and a UI into one serializable value. Unlike Cover, either part may be null:
 * equals treats two nulls as matching and hashCode uses 0 for a null part, so a holder with both
 * parts null hashes to 0.
 */
package tv.velbedex.api.data.design;

import java.io.Serializable;

import javax.annotation.Nullable;

public class DesignHolder implements Serializable {

    public final Cover cover;
    public final UI ui;

    public DesignHolder(final Cover cover, final UI ui) {
        this.cover = cover;
        this.ui = ui;
    }

    @Override public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DesignHolder that = (DesignHolder) o;

        // Null-safe comparison: a null cover only matches another null cover, and the same rule
        // applies to ui below.
        if (cover != null ? !cover.equals(that.cover) : that.cover != null) {
            return false;
        }
        if (ui != null ? !ui.equals(that.ui) : that.ui != null) {
            return false;
        }

        return true;
    }

    @Override public int hashCode() {
        int result = cover != null ? cover.hashCode() : 0;
        result = 31 * result + (ui != null ? ui.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return "DesignHolder{" +
                "cover=" + cover +
                ", ui=" + ui +
                '}';
    }

}
