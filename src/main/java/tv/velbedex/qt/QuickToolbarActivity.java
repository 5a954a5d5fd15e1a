package tv.velbedex.qt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.library.player.data.UpcomingChannel;

/**
 * Hosts a QuickToolbarWindow on this activity's own window and returns the chosen item through
 * setResult, in the "selected" extra.
 */
public final class QuickToolbarActivity extends VelbedexActivity implements QuickToolbarWindow.OnDismissListener {

    static final boolean LOGV = true;
    private static final String TAG = "QuickToolbarActivity";

    private QuickToolbarWindow mQuickToolbar;
    private QuickToolbarActivityState state = new QuickToolbarActivityState();
    
    public static class QuickToolbarActivityState extends InstanceState {
    	
    }


	/**
	 * Called when the activity is first created. This is where you should do all of your normal static
	 * set up: create views, bind to lists and create background threads.
	 *
	 * <p>Derived classes must call through to the super class's implementation of this method.
	 * If they do not, an exception will be thrown.</p>
	 *
	 * @param savedInstanceState
	 *            an Bundle object containing the activity's previous state. Otherwise it is null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		// First launch goes through onNewIntent, so it shares one setup path with later intents.
		onNewIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");

		setIntent(intent);
		Intent init = getIntent();
		Bundle extras = init.getExtras();

		Channel channel = (Channel)extras.getSerializable("channel");

		// The window is built only once. Later intents reuse it and only show it again at the new
		// rect.
		if (mQuickToolbar == null) {
			Log.d(TAG, "Preparing window");
			boolean isLive = false;
			if (channel instanceof LiveChannel) {
				isLive = ((LiveChannel) channel).isOnline();
			}
			// Stays 0 unless the channel is an UpcomingChannel, whose id is used as the schedule
			// id.
			long scheduleId = 0;
			if(channel instanceof UpcomingChannel){
				scheduleId = channel.getId();
			}
			long channelId = channel.getChannelId();
			boolean isDetail = extras.getBoolean("is_detail", false);

			mQuickToolbar = new QuickToolbarWindow(this, this,
					channel.getType(), isLive, scheduleId, channelId, isDetail);
		}

		Rect source = getTargetRect(extras);
		
		mQuickToolbar.show(source);
	}

	/**
	 * Extract the target rect from the intent for the popup location
	 */
	private static Rect getTargetRect(Bundle extras) {
		Rect targetRect = null;

		// The values go to Rect as left, top, right, bottom, so the array needs at least four
		// entries.
		int[] xywh = extras.getIntArray("source_rect");
		if (xywh != null) {
			targetRect = new Rect(xywh[0], xywh[1], xywh[2], xywh[3]);
		}

		if (targetRect != null) {
			Log.d(TAG, "target rect: " + targetRect);
		} else {
			// Without "source_rect", the popup is placed against an empty rect at the top left of
			// the screen.
			targetRect = new Rect(0, 0, 0, 0);
		}

		return targetRect;
	}


	@Override
	public void onBackPressed() {
		// Back normally reaches QuickToolbarWindow.onKeyUp, because that window replaces this
		// activity's window callback. Here the activity finishes without calling setResult.
		Log.w(TAG, "Unexpected back captured by stub activity");
		finish();
	}


	/**
	 * Dismisses the toolbar when the activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		if (mQuickToolbar != null) {
			mQuickToolbar.dismiss();
		}
	}


	@Override
	public void onDismiss(QuickToolbarWindow dialog) {
		Log.d(TAG, "onDismiss");
		// A negative id means no choice was made: -1 untouched, -2 back, -3 touch outside. Each
		// maps to RESULT_CANCELED. Every dismiss reaches here, including the one from onPause, and
		// sets the result again.
		int selectedItemId = dialog != null ? dialog.getSelectedItemId() : -1;
		int result = selectedItemId < 0 ?
				Activity.RESULT_CANCELED :
				Activity.RESULT_OK;
		Intent resultIntent = new Intent();
		resultIntent.putExtra("selected", selectedItemId);
		setResult(result, resultIntent);
		finish();
	}


	@Override
	public InstanceState getActivityState() {
		return state;
	}


	@Override
	public void setActivityState(InstanceState state) {
		// The state must be a QuickToolbarActivityState, or the cast throws.
		this.state  = (QuickToolbarActivityState) state;
	}
	
}
