/*
 * Small string helpers that strip a trailing link in parentheses and make random display names.
 */
package tv.velbedex.velbedex.helper;

import java.util.Random;

import quince.Strings;

public final class StringOperations {
	private StringOperations() {
	}
	
	public static String removeShortenedURLAndText(String str) {
		return Strings.nullToEmpty(str).replaceAll("\\((.*?)http(s)?://(www\\.)?(ustre\\.am|ustream.tv|ustream.com)/(.*?)\\)$", "");
	}
	
    public static String randomNameGenerator() {
        return randomNameGenerator("anonymous");
    }

    public static String randomNameGenerator(final String name) {
        final Random r = new Random();
        // nextInt(9999) gives 0 to 9998, so rnd runs from 1 to 9999 and a default result looks
        // like "anonymous-42".
        int rnd = r.nextInt(9999) + 1;
        return String.format("%s-%d", name, rnd);
    }
}
