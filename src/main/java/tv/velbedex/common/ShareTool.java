package tv.velbedex.common;

import android.content.Intent;
import android.content.res.Resources;

import tv.velbedex.content.ContentDescriptor;

/**
 * Utility class
 */
public class ShareTool {
	private static final String VELBEDEX_DOMAIN_PATTERN = "http://video.example/%s";
	private static final String LIVE_SHARE_URL_PATTERN = String.format(VELBEDEX_DOMAIN_PATTERN, "channel/%s");
	private static final String RECORDED_SHARE_URL_PATTERN = String.format(VELBEDEX_DOMAIN_PATTERN, "recorded/%s");

	/**
	 * Creates an intent that opens the system's native share UI with the appropriate share link and subject
	 * <p/>
	 * This intent can be immediately passed to startActivity
	 *
	 * @param resources         Resource object for getting an appropriate subject text
	 * @param contentDescriptor Describes the content we want to share
	 */
	public static Intent createShareIntent(Resources resources, ContentDescriptor contentDescriptor) {
		// Never null when used below, because the default branch throws.
		String shareUrl = null;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		switch (contentDescriptor.contentType) {
			case LIVE:
				intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(tv.velbedex.velbedex.R.string.ve_share_subject_live));
				shareUrl = String.format(LIVE_SHARE_URL_PATTERN, contentDescriptor.contentId);
				break;
			case RECORDED:
				intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(tv.velbedex.velbedex.R.string.ve_share_subject_recorded));
				shareUrl = String.format(RECORDED_SHARE_URL_PATTERN, contentDescriptor.contentId);
				break;
			default:
				// Only LIVE and RECORDED content can be shared. Any other type throws, so callers
				// must check first.
				throw new IllegalStateException("Invalid ContentType");
		}
		intent.putExtra(Intent.EXTRA_TEXT, shareUrl);

		return intent;
	}
}
