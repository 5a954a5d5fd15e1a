/*
 * Serializable display settings: a string-keyed map of cover URLs, the list of tabs and two
 * display flags. Equality and hashing use all four fields, and a null cover or tabs equals only
 * another null and hashes to 0.
 */
package tv.velbedex.api.data.design;

import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class UI implements Serializable {

    public final Map<String, URL> cover;
    public final List<Tab> tabs;
    public final boolean displayViews;
    public final boolean displayVideos;

    public UI(final Map<String, URL> cover, final List<Tab> tabs, final boolean displayViews, final boolean displayVideos) {
        this.cover = cover;
        this.tabs = tabs;
        this.displayViews = displayViews;
        this.displayVideos = displayVideos;
    }

    @Override public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UI ui = (UI) o;

        // Map equality ignores entry order, while List equality compares Tab elements position by
        // position, so the same tabs in another order make two UIs unequal.
        return displayViews == ui.displayViews && displayVideos == ui.displayVideos
                && (cover != null ? cover.equals(ui.cover) : ui.cover == null)
                && (tabs != null ? tabs.equals(ui.tabs) : ui.tabs == null);

    }

    @Override public int hashCode() {
        int result = cover != null ? cover.hashCode() : 0;
        result = 31 * result + (tabs != null ? tabs.hashCode() : 0);
        // Each flag adds 1 or 0 after the running total is multiplied by 31, so swapping the two
        // flag values changes the hash.
        result = 31 * result + (displayViews ? 1 : 0);
        result = 31 * result + (displayVideos ? 1 : 0);
        return result;
    }

    @Override public String toString() {
        return "UI{" +
                "cover=" + cover +
                ", tabs=" + tabs +
                ", displayViews=" + displayViews +
                ", displayVideos=" + displayVideos +
                '}';
    }

}
