/*
 * Footer row shown at the end of a channel list that displays loading progress or a status
 * message. setState maps each list state to progress-bar visibility, message text and whether the
 * footer takes clicks, and getState returns the last state set. The footer consumes every touch
 * itself.
 */
package tv.velbedex.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.velbedex.list.PhoneChannelListAdapter;
import tv.velbedex.velbedex.R;

public class FooterListitemView extends RelativeLayout {

	private String emptyListText;

	public void setEmptyListText(String emptyListText) {
		this.emptyListText = emptyListText;
	}

	private ProgressBar progressBar = null;
	private TextView text = null;
	private PhoneChannelListAdapter.ListState state = PhoneChannelListAdapter.ListState.EMPTY;

	public FooterListitemView(Context context) {
		super(context);

		initControls();
	}

	public FooterListitemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initControls();
	}


	/**
	 * When the view is built from XML, children are added after the constructor runs, so these
	 * lookups can return null; setState repeats them lazily.
	 */
	private void initControls() {
		progressBar = (ProgressBar) findViewById(R.id.progress);
		text = (TextView) findViewById(tv.velbedex.common.R.id.text);
	}

	/**
	 * Only NETWORK_ERROR makes the footer clickable and focusable, so a tap can be acted on there;
	 * every other state turns both off.
	 */
	public void setState(PhoneChannelListAdapter.ListState state) {
		if(progressBar == null) {
			initControls();
		}
		
		this.state = state;
		switch(state) {

		case LOADING_MORE:
			progressBar.setVisibility(VISIBLE);
			text.setVisibility(VISIBLE);
			text.setText(R.string.loading);
			setClickable(false);
			setFocusable(false);
			break;

		case ENDOFLIST:
			progressBar.setVisibility(GONE);
			text.setVisibility(VISIBLE);
			text.setText(R.string.end_of_list);
			setClickable(false);
			setFocusable(false);
			break;

		case EMPTY:
			progressBar.setVisibility(GONE);
			text.setVisibility(VISIBLE);
			// Uses whatever setEmptyListText stored earlier, and a null value shows no text.
			text.setText(emptyListText);
			setClickable(false);
			setFocusable(false);
			break;

		case NETWORK_ERROR:
			progressBar.setVisibility(GONE);
			text.setVisibility(VISIBLE);
			text.setText(R.string.enable_network_connection);
			setClickable(true);
			setFocusable(true);
			break;
		}
	}

	public PhoneChannelListAdapter.ListState getState() {
		return state;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true marks every touch as consumed, so it is not passed on to views behind the
		// footer.
		return true;
	}

	
}
