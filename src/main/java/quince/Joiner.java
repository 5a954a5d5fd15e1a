/*
 * Joins elements into one string: join walks an iterable, appending each element's text with the
 * separator placed only between elements that were written, and the varargs join packs its
 * arguments into a list and reuses that path. A joiner never changes, so skipNulls returns a new
 * one.
 */
package quince;

import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * Joins the string forms of elements with a separator. Null elements throw, unless
 * {@link #skipNulls} is used.
 */
public final class Joiner {
    private final String separator;
    private final boolean skipNulls;

    public static Joiner on(String separator) {
        return new Joiner(Preconditions.checkNotNull(separator), false);
    }

    private Joiner(String separator, boolean skipNulls) {
        this.separator = separator;
        this.skipNulls = skipNulls;
    }

    /** Returns a joiner like this one that leaves out null elements. */
    public Joiner skipNulls() {
        return new Joiner(separator, true);
    }

    public String join(Iterable<?> parts) {
        StringBuilder builder = new StringBuilder();
        // Set to false after the first appended part, so a skipped null never leaves a separator
        // behind: with separator "," and skipNulls, [a, null, b] gives "a,b", and an empty
        // iterable gives "".
        boolean first = true;
        for (Iterator<?> iterator = parts.iterator(); iterator.hasNext();) {
            Object part = iterator.next();
            if (part == null) {
                if (skipNulls) {
                    continue;
                }
                throw new NullPointerException();
            }
            if (!first) {
                builder.append(separator);
            }
            // CharSequences are appended directly; other objects go through toString.
            builder.append(part instanceof CharSequence ? (CharSequence) part : part.toString());
            first = false;
        }
        return builder.toString();
    }

    public String join(@Nullable Object first, @Nullable Object second, Object... rest) {
        Object[] parts = new Object[rest.length + 2];
        parts[0] = first;
        parts[1] = second;
        System.arraycopy(rest, 0, parts, 2, rest.length);
        return join(Arrays.asList(parts));
    }
}
