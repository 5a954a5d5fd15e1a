/*
 * Custom view that inflates an alert layout into itself and shows or hides an error message. It
 * does this by toggling the visibility of the inflated root layout, not of this view. The
 * visibility and the text can be saved into a Bundle and restored from it, under keys derived from
 * the view's id.
 */
package tv.velbedex.velbedex.broadcast;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.velbedex.velbedex.R;

/**
 * Broadcaster Alert
 */
public class BroadcasterAlert extends RelativeLayout {

	private RelativeLayout rootLayout;
	private TextView errorMessage;

	public BroadcasterAlert(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating with this view as the root attaches the layout's children directly, so the
		// findViewById lookups below find them right away.
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.broadcaster_alert, this);

		rootLayout = (RelativeLayout)findViewById(R.id.broadcaster_alert_root);
		errorMessage = (TextView)findViewById(R.id.broadcaster_alert_text);
	}

	public void show() {
		rootLayout.setVisibility(View.VISIBLE);
	}

	public void show(String msg) {
		setText(msg);
		show();
	}

	public void hide() {
		rootLayout.setVisibility(View.GONE);
	}

	public void setText(String msg) {
		errorMessage.setText(msg);
	}
	public String getText() {
		CharSequence s = errorMessage.getText();
		// Null text is mapped to an empty string, so getText() and the saved state never hold null
		// from this method.
		return s == null ? "" : s.toString();
	}

	public boolean isVisible() {
		return rootLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Saves the instance state
	 * @param outState The bundle where the state is saved
	 */
	public void saveInstanceState(Bundle outState) {
		// Each key joins the view id and a suffix; for example, id 42 gives "42Visible" and
		// "42ErrorMsg". Two alerts with different ids can therefore share one bundle, while two
		// alerts with the same id write the same keys.
		outState.putBoolean(this.getId() + "Visible", isVisible());
		outState.putString(this.getId() + "ErrorMsg", getText());
	}

	/**
	 * Restores the instance state
	 * @param inState The bundle where the state is stored
	 */
	public void restoreInstanceState(Bundle inState) {
		// If the bundle lacks these keys, the alert is restored as hidden, because getBoolean
		// defaults to false, and setText receives null from getString.
		rootLayout.setVisibility(inState.getBoolean(this.getId() + "Visible") ? View.VISIBLE : View.GONE);
		setText(inState.getString(this.getId() + "ErrorMsg"));
	}
}
