/*
 * Creates mutable ArrayLists, either empty or filled from an iterable in its iteration order; null
 * elements are kept.
 */
package quince;

import java.util.ArrayList;
import java.util.Collection;

public final class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<>();
    }

    public static <E> ArrayList<E> newArrayList(Iterable<? extends E> elements) {
        Preconditions.checkNotNull(elements);
        // A Collection is copied in one call by the ArrayList constructor; any other iterable is
        // walked element by element.
        if (elements instanceof Collection) {
            return new ArrayList<E>((Collection<? extends E>) elements);
        }
        ArrayList<E> list = new ArrayList<>();
        for (E element : elements) {
            list.add(element);
        }
        return list;
    }

    private Lists() {
    }
}
