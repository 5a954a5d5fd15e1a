/*
 * Adapts the registration screen for phones. It shows a captcha refresh label only when
 * activityState.captchaRequired is set, and answers a missing network with the shared no-network
 * alert.
 */
package tv.velbedex.loginmodule.activities;

import android.app.Dialog;
import android.view.View;

import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.helper.BroadcasterUtils;

public class PhoneRegisterUser extends RegisterUser {

	private View captchaRefreshLabel;

	@Override
	protected void bindViews() {
		super.bindViews();

		captchaRefreshLabel = findViewById(R.id.register_captcha_label_refresh);
	}

	@Override
	void setupListeners() {
		super.setupListeners();

		// Visibility is re-applied each time the listeners are set up.
		if (activityState.captchaRequired) {
			captchaRefreshLabel.setVisibility(View.VISIBLE);
		} else {
			captchaRefreshLabel.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onNoNetwork(){
		showDialog(BroadcasterUtils.NO_NETWORK_DIALOG);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog toRet = null;
		switch(id) {
		case BroadcasterUtils.NO_NETWORK_DIALOG:
			// Closing the alert runs an empty action, so this screen stays open, unlike the login
			// screen, which finishes.
			toRet = BroadcasterUtils.noNetworkAlert(this, new Runnable() {
				@Override
				public void run() {
				}
			});
			break;
		default:
			toRet = super.onCreateDialog(id);
		}
		
		return toRet;
	}
}
