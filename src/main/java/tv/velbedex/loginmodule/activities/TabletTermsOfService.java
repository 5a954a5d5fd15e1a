/*
 * Reuses the TermsOfService intent, with the same username and session extras, but retargets it to
 * this tablet subclass.
 */
package tv.velbedex.loginmodule.activities;

import android.content.Context;
import android.content.Intent;

public class TabletTermsOfService extends TermsOfService {
	public static Intent createIntent(Context context, String username, String sessionId) {
		Intent ret = TermsOfService.createIntent(context, username, sessionId);
		ret.setClass(context, TabletTermsOfService.class);
		return ret;
	}
}
