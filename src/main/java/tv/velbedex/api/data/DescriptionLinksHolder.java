/*
 * Wraps the list of about-page links as one serializable value whose equality and hash follow the
 * list's own, element order included.
 */
package tv.velbedex.api.data;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The "links" list of a channel, shown on its about page.
 */
public class DescriptionLinksHolder implements Serializable {
    public final List<DescriptionLink> links;

    public DescriptionLinksHolder(List<DescriptionLink> links) {
        this.links = links;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DescriptionLinksHolder that = (DescriptionLinksHolder) o;

        // Two holders with null lists are equal; a null list and an empty list are not.
        return links != null ? links.equals(that.links) : that.links == null;
    }

    @Override
    public int hashCode() {
        return links != null ? links.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DescriptionLinksHolder{" +
                "links=" + links +
                '}';
    }
}
