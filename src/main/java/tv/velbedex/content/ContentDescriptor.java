/*
 * Identifies content by its type and numeric id, as an immutable serializable value whose equality
 * uses both fields.
 */
package tv.velbedex.content;

import java.io.Serializable;
import java.util.Locale;

import javax.annotation.Nullable;

public final class ContentDescriptor implements Serializable {
	public final ContentType contentType;
	public final long contentId;

	/**
	 * A null type throws NullPointerException here, so the other methods use contentType without
	 * checks.
	 */
	public ContentDescriptor(ContentType contentType, long contentId) {
		this.contentType = checkNotNull(contentType,
				"ContentType can not be null!");
		this.contentId = contentId;
	}

	@Override
	public final boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ContentDescriptor that = (ContentDescriptor) o;

		return contentId == that.contentId && contentType == that.contentType;
	}

	@Override
	public final int hashCode() {
		int result = contentType.hashCode();
		// Folds the 64-bit id into 32 bits by XORing its upper and lower halves, the same scheme
		// as Long.hashCode.
		result = 31 * result + (int) (contentId ^ (contentId >>> 32));
		return result;
	}

	@SuppressWarnings("MagicCharacter")
	private static Character typeToChar(ContentType contentType) {
		final Character res;
		switch (contentType) {
			case LIVE:
				res = 'L';
				break;
			case RECORDED:
				res = 'R';
				break;
			// Only reachable if ContentType gains a constant without a case here, and then
			// toString throws.
			default:
				throw new IllegalStateException(String.format(Locale.ENGLISH,
						"ContentType: %s is not supported!", contentType));
		}

		return res;
	}

	private static <T> T checkNotNull(T object, @Nullable Object messageForNull){
		if(null == object){
			throw new NullPointerException(String.valueOf(messageForNull));
		}

		return object;
	}

	@Override
	public final String toString() {
		// Formats as the type letter, a slash and the id; for example, RECORDED with id 42 gives
		// R/42.
		return String.format(Locale.US, "%s/%s", typeToChar(contentType), contentId);
	}
}
