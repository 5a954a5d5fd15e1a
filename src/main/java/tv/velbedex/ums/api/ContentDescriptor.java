/*
 * Immutable value that pairs a ContentType with a numeric id. equals and hashCode use both fields,
 * and toString renders a one-letter type code, a slash and the id.
 */
package tv.velbedex.ums.api;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import quince.Preconditions;
import quince.UnmodifiableMap;

/**
 * Content descriptor
 */
public final class ContentDescriptor implements Serializable {
    /** Enum-to-char mapping */
    private final static Map<ContentType, Character> typeToChar = UnmodifiableMap.of(
            ContentType.LIVE, Character.valueOf('L'),
            ContentType.RECORDED, Character.valueOf('R'));

    /** Content type. */
    public final ContentType contentType;
    /** Content id. */
    public final long contentId;

    /**
     * Constructor.
     * @param type Content type.
     * @param id Content id.
     */
    public ContentDescriptor(final ContentType type, final long id) {
        // A null type is rejected here, so equals, hashCode and toString can read contentType
        // without checking for null.
        contentType = Preconditions.checkNotNull(type);
        contentId = id;
    }

    @Override
    public final boolean equals(final @Nullable Object o) {
        if (this == o) {
            return true;
        } else if ((o == null) || (getClass() != o.getClass())) {
            return false;
        } else {
            final ContentDescriptor that = (ContentDescriptor) o;
            return (contentId == that.contentId) && (contentType == that.contentType);
        }
    }

    @Override
    public final int hashCode() {
        int result = contentType.hashCode();
        // Folds the 64-bit id into an int by XORing its upper and lower halves. For id 42 the
        // upper half is zero, so the result is 31 * type hash + 42.
        result = 31 * result + (int) (contentId ^ (contentId >>> 32));
        return result;
    }

    @Override
    public final String toString() {
        // ContentDescriptor(LIVE, 42) prints as L/42. The static map covers both enum constants,
        // so the letter is never null.
        return String.format(Locale.US, "%s/%s", typeToChar.get(contentType), Long.valueOf(contentId));
    }
}
