/*
 * Stand-in for the Twitter sign-in screen (the authorize page in a WebView, then the PIN). No
 * Twitter page is shown: the activity runs the session's TwitterWizard through both OAuth steps
 * with the TwitterClient stand-in and finishes at once with 200 on success or 400 on failure, the
 * codes the settings screens expect.
 */
package tv.velbedex.twitterapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tv.velbedex.loginmodule.TwitterWizard;
import tv.velbedex.velbedex.DI;

public class TwitterLoginActivity extends Activity {

	static final int RESULT_CONNECTED = 200;
	static final int RESULT_FAILED = 400;
	private static final String STAND_IN_PIN = "0000000";

	public static Intent createIntent(Context context) {
		return new Intent(context, TwitterLoginActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TwitterWizard twitterWizard = DI.getComponent().session().twitterWizard;
		boolean connected = twitterWizard.startAuthorization() && twitterWizard.completeAuthorization(STAND_IN_PIN);
		setResult(connected ? RESULT_CONNECTED : RESULT_FAILED);
		finish();
	}
}
