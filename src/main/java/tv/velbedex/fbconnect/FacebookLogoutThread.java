/*
 * Logs the Facebook session out as a background job, reporting RESULT_API_EC_SUCCESS when there is
 * no fragment or no initialized session, otherwise logoutSession's result.
 */
package tv.velbedex.fbconnect;

import android.os.Bundle;

import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.fragments.ProgressDialogFragmentThread;

public class FacebookLogoutThread extends ProgressDialogFragmentThread {
	@Override
	public void runJob(Bundle data) {
		FacebookClientGraph fbClient = null;
		// Only reading the fragment is locked; logout itself runs outside it.
		synchronized (this) {
			if (fragment != null) {
				VelbedexApp app = ((VelbedexApp)fragment.getActivity().getApplication());
				fbClient  = app.getSession().facebookClient;
			}
		}

		int result = FacebookClientGraph.RESULT_API_EC_SUCCESS;
		if (fbClient != null) {
			if (fbClient.getSession().isInitializedSession()) {
				result = fbClient.logoutSession();
			}
		}

		setResult(result);
	}
}
