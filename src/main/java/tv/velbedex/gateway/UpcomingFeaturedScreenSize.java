/*
 * Names three screen sizes, each carrying its lowercase string, with a lookup from that string
 * back to the constant.
 */
package tv.velbedex.gateway;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum UpcomingFeaturedScreenSize
{
	Small("small"),
	Medium("medium"),
	Large("large");

	private static final Map<String, UpcomingFeaturedScreenSize> sizesByValue = buildSizeMap();
	private static Map<String, UpcomingFeaturedScreenSize> buildSizeMap() {
		Map<String, UpcomingFeaturedScreenSize> map = new HashMap<String, UpcomingFeaturedScreenSize>();
		map.put("small", Small);
		map.put("medium", Medium);
		map.put("large", Large);
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Matching is exact and case-sensitive: "medium" gives Medium, while "Medium" or any unknown
	 * value gives null.
	 */
	public static UpcomingFeaturedScreenSize fromValue(String value) { return sizesByValue.get(value); }

	private final String value;
	UpcomingFeaturedScreenSize(String value) { this.value = value; }
	public final String getValue() { return value; }
}
