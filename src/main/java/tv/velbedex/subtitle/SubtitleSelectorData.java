/*
 * Carries what the subtitle chooser dialog shows: the track titles and the index of the checked
 * one. It is Serializable so it can be stored in a fragment's argument Bundle, and it compares by
 * array contents.
 */
package tv.velbedex.subtitle;

import java.io.Serializable;
import java.util.Arrays;

public class SubtitleSelectorData implements Serializable {

    public final CharSequence[] tracklistTitles;
    public final int selected;

    public SubtitleSelectorData(CharSequence[] tracklistTitles, int selected) {
        this.tracklistTitles = tracklistTitles;
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubtitleSelectorData that = (SubtitleSelectorData) o;

        if (selected != that.selected) return false;
        // Arrays.equals compares the titles one by one, so two instances built from separate
        // arrays with the same titles and index are equal.
        return Arrays.equals(tracklistTitles, that.tracklistTitles);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(tracklistTitles);
        result = 31 * result + selected;
        return result;
    }

    @Override
    public String toString() {
        return "SubtitleSelectorData{" +
                "tracklistTitles=" + Arrays.toString(tracklistTitles) +
                ", selected=" + selected +
                '}';
    }
}
