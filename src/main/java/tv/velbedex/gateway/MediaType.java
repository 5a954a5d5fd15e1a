package tv.velbedex.gateway;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Type of media object -- either a channel or a recorded video
 */
public enum MediaType {
	Channel("channel"),
	Recorded("recorded");

	/**
	 * Builds reverse map of enum values.
	 */
	private static Map<String, MediaType> buildMap() {
		final Map<String, MediaType> result = new HashMap<>();

		for (MediaType type : values()) {
			result.put(type.value, type);
		}

		return Collections.unmodifiableMap(result);
	}

	/**
	 * Map of enum values.
	 */
	private static final Map<String, MediaType> byValue = buildMap();

	/**
	 * Returns MediaType object corresponding to the string argument.
	 */
	public static MediaType fromValue(final String v) {
		// Returns null for any string that is not a key of byValue.
		return byValue.get(v);
	}

	/**
	 * Service-friendly string representing the enum value.
	 */
	private final String value;

	MediaType(final String v) {
		value = v;
	}

	public final String getValue() {
		return this.value;
	}
}
