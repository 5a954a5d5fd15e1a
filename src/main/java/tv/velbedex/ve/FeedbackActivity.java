/*
 * Lets the user write a feedback message, with an email, and sends it to the remote service
 * through a Retrofit call. createIntent packs the watched content and email into a Serializable
 * IntentData extra. onCreate reads it to prefill the email field, and sendFeedback reads it again
 * to append content, reporter, build and device details to the message. The send menu item stays
 * disabled while a request runs; success sets RESULT_OK and finishes, and failure shows a Snackbar
 * that re-enables the item when dismissed. showSuccess lets a calling screen confirm a sent
 * message.
 */
package tv.velbedex.ve;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.objects.base.CustomActivity;
import tv.velbedex.ve.remoteservice.data.RgwResponse;
import tv.velbedex.velbedex.BuildConfig;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class FeedbackActivity extends CustomActivity {
	static final Logger logger = LoggerFactory.getLogger(FeedbackActivity.class);

	private EditText messageView;
	private EditText emailInput;
	public static final int REQUEST_CODE = 0;

	/**
	 * Sent as one extra, so content must itself be serializable for the extra to be written.
	 */
	static class IntentData implements Serializable {
		public final ContentDescriptor content;
		public final String email;

		public IntentData(ContentDescriptor content, String email) {
			this.content = content;
			this.email = email;
		}
	}

	public static Intent createIntent(Context context, ContentDescriptor content, String email) {
		Intent intent = new Intent(context, FeedbackActivity.class);
		// The key is the class's simple name, the same key used by the reads in onCreate and
		// sendFeedback.
		intent.putExtra(IntentData.class.getSimpleName(), new IntentData(content, email));
		return intent;
	}

	public static void showSuccess(View view) {
		Snackbar.make(view, R.string.ve_send_feedback_success, Snackbar.LENGTH_SHORT)
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ve_feedback_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ve_ic_close_white_24dp);
		}

		messageView = (EditText) findViewById(R.id.feedback_input);
		emailInput = (EditText) findViewById(R.id.email);

		Intent intent = getIntent();
		if (null != intent) {
			IntentData data = (IntentData) intent.getSerializableExtra(IntentData.class.getSimpleName());
			// Only prefills the field; sendFeedback takes the field's current text, so user edits
			// to the email are what get sent.
			emailInput.setText(data.email);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.ve_feedback_menu, menu);
		// Kept so sendFeedback and showError can toggle it; it is set only once the menu has been
		// created.
		sendMenuItem = menu.findItem(R.id.submit_feedback);
		return true;
	}

	MenuItem sendMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.submit_feedback) {
			// The result of sendFeedback is passed back as the handled flag.
			return sendFeedback();
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static final String NEW_LINE = "\n";

	private static String allWhiteSpaceToNull(String s) {
		// " \n\t" is empty once whitespace is removed and so gives null; "hi there" comes back
		// unchanged, spaces included.
		return s.replaceAll("\\s+", "").isEmpty() ? null : s;
	}

	private static String appendMediaData(ContentDescriptor content, String email, String message) {
		// Yields the message, a blank line, the marker line, then lines for content type and id,
		// reporter email, build code and name, and a last line of manufacturer, model and Android
		// release with no trailing newline.
		StringBuilder stringBuilder = new StringBuilder(message).append(NEW_LINE).append(NEW_LINE).append("--- GENERATED DATA ---").append(NEW_LINE);
		stringBuilder.append("Watched content:\t").append(content.contentType).append(' ').append(content.contentId).append(NEW_LINE);
		stringBuilder.append("Reporter: ").append("auth email: ").append(email).append(NEW_LINE);
		stringBuilder.append("Build: ").append("code: ").append(BuildConfig.VERSION_CODE).append(", name: ").append(BuildConfig.VERSION_NAME).append(NEW_LINE);
		stringBuilder.append(String.format("%s %s Android %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
		return stringBuilder.toString();
	}

	private boolean sendFeedback() {
		String msg = messageView.getText().toString();
		String nullableMessage = allWhiteSpaceToNull(msg);
		// A blank message only marks the field with an error; nothing is sent.
		if (null == nullableMessage) {
			messageView.setError(getText(R.string.ve_send_feedback_required_error));
			return true;
		} else {
			Intent intent = getIntent();
			final String sendableMessage;
			if (null != intent) {
				IntentData data = (IntentData) intent.getSerializableExtra(IntentData.class.getSimpleName());
				sendableMessage = appendMediaData(data.content, emailInput.getText().toString(), nullableMessage);
			} else {
				sendableMessage = nullableMessage;
			}
			// Disabled before enqueueing so a second tap cannot start a second request while this
			// one runs.
			sendMenuItem.setEnabled(false);
			DI.getComponent().remoteClient().feedback(sendableMessage).enqueue(new retrofit2.Callback<RgwResponse>() {
				@Override
				public void onResponse(Call<RgwResponse> call, Response<RgwResponse> response) {
					// Success needs both an HTTP success code and a true success field in the
					// body.
					if (response.isSuccessful() && response.body().success) {
						setResult(RESULT_OK);
						finish();
					} else {
						// An unsuccessful response usually carries no body
						logger.warn("Response is successful, but success field is false, weird: {}", response.body() != null ? response.body().error : null);
						// Re-enables sending once the error Snackbar goes away.
						showError();
					}
				}

				@Override
				public void onFailure(Call<RgwResponse> call, Throwable t) {
					// Covers network and conversion failures where no response arrived.
					logger.error("Error calling feedback: {}", t);
					showError();
				}
			});
		}
		return false;
	}

	/**
	 * The item is re-enabled on any dismissal of the Snackbar, so sending stays blocked while the
	 * error shows.
	 */
	void showError() {
		Snackbar.make(findViewById(android.R.id.content), R.string.ve_send_feedback_failed, Snackbar.LENGTH_SHORT)
				.setCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						super.onDismissed(snackbar, event);
						sendMenuItem.setEnabled(true);
					}
				})
				.show();
	}
}
