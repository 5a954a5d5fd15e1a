package tv.velbedex.velbedex.chat;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Turns the HTML entities of social stream texts (such as &amp;amp; or &amp;#39;) back into
 * plain characters.
 */
final class HTMLDecoder {

	private HTMLDecoder() {
	}

	static String decode(String text) {
		return StringEscapeUtils.unescapeHtml4(text);
	}
}
