package tv.velbedex.common.text;

import android.text.Html;

import quince.Strings;

public class HTMLTools {
	public static String stripDescription(String description) {
		if (!Strings.isNullOrEmpty(description)) {
			// Newlines become <BR> before parsing, because Html.fromHtml folds raw newlines into
			// spaces. Img tags are removed so no image placeholder ends up in the text.
			return Html.fromHtml(description.replace("\n", "<BR>").replaceAll("<img[^>]*>","")).toString();
		}

		// Null and "" come back unchanged.
		return description;
	}


	/**
	 * Removes the auto-shortened "live at" URL text from the end of the description.
	 */
	public static String removeShortenedURLAndText(String description) {
		return Strings
				.nullToEmpty(description)
				.replaceAll("\\((?:#.* )?live at https?://(?:ustre\\.am|(?:www\\.)?velbedex\\.(?:com|tv))/.*\\)$", "");
	}
}
