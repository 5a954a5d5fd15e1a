/*
 * Runs a popup toolbar inside the host activity's own window. The constructor takes over that
 * window's callbacks, inflates the toolbar layout, wires its buttons for the channel type and
 * loads an entrance animation. show stores an anchor rect and places the window above or below it.
 * A button click, a back key release or a touch outside the decor each set selectedItemId and call
 * dismiss, which tells the listener first and then clears the adapters. The context passed in must
 * be a QuickToolbarActivity, because the constructor casts it to reach its window.
 */
package tv.velbedex.qt;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import tv.velbedex.contentcache.ProviderConsts;
import tv.velbedex.contentcache.VisibilityAlternatingAdapter;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.velbedex.R;

public class QuickToolbarWindow implements
	KeyEvent.Callback,
	Window.Callback {

	static final boolean LOGD = false;
	private static final String TAG = "QuickToolbarWindow";

	/**
	 * How much space to leave between the anchor rect and the buttom of
	 * the screen.
	 */
	private static final int MINIMUM_BUTTOM_SPACE = 70;
	/**
	 * How neary the arrow and the frame (the half blue) should be on the Y axis.
	 * @see {@link QuickToolbarWindow#mArrowDown}
	 * @see {@link QuickToolbarWindow#mArrowUp}
	 * @see {@link QuickToolbarWindow#mFrameDown}
	 * @see {@link QuickToolbarWindow#mFrameUp}
	 */
	private static final int ARROW_PADDING = 9;


	private FrameLayout mArrowUp;
	private FrameLayout mArrowDown;
	private FrameLayout mFrameUp;
	private FrameLayout mFrameDown;
	private ViewGroup mTrack;
	private Animation mTrackAnim;

	private Rect mAnchor;

	private OnDismissListener mDismissListener;
	
	private final Context mContext;
	private final WindowManager mWindowManager;

	private final Rect mRect = new Rect();
	private View mDecor;
	private Window mWindow;

	/**
	 * Stays -1 until something ends the popup: -2 for back, -3 for a touch outside, otherwise the
	 * renumbered id of the clicked button. The activity treats any negative value as a cancel.
	 */
	int selectedItemId;

	/**
	 * Each adapter gets a pair of buttons and an id: the schedule id here, the channel id for
	 * joinedAdapter. Both are cleared on every dismiss.
	 */
	private VisibilityAlternatingAdapter attendedAdapter;
	private VisibilityAlternatingAdapter joinedAdapter; 
	
	public interface OnDismissListener {
		void onDismiss(QuickToolbarWindow dialog);
	}


	public QuickToolbarWindow(Context context, OnDismissListener dismissListener,
			Channel.ChannelType channelType, boolean isChannelOnline, long scheduleId, long channelId,
			boolean isDetail) {
		// The themed wrapper is used only to load the animation. The window manager and the window
		// come from the unwrapped context.
		mContext = new ContextThemeWrapper(context, R.style.QT);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mWindow = ((QuickToolbarActivity) context).getWindow();
		// From here on, the activity's key, touch and menu callbacks arrive at this object. That
		// is why the Window.Callback methods below hand events back to the window's superDispatch
		// methods.
		mWindow.setCallback(this);
		
		mWindow.setContentView(R.layout.qt_horizontal);

		mArrowUp = (FrameLayout) mWindow.findViewById(R.id.arrow_up);
		mArrowDown = (FrameLayout) mWindow.findViewById(R.id.arrow_down);
		mFrameUp = (FrameLayout) mWindow.findViewById(R.id.frame_up);
		mFrameDown = (FrameLayout) mWindow.findViewById(R.id.frame_down);
		mTrack = (ViewGroup) mWindow.findViewById(R.id.quicktoolbar_container);

		selectedItemId = -1;

		setQuickToolBarItems(context, channelType, isChannelOnline, scheduleId, channelId, isDetail);

		mDismissListener = dismissListener;
		
		mTrackAnim = AnimationUtils.loadAnimation(mContext, R.anim.qt);
		// Maps t to u = 1.55t - 1.1 and returns 1.2 - u². At t=0 this gives -0.01, it peaks at 1.2
		// near t≈0.71 and ends near 0.9975 at t=1, so the track overshoots and then settles.
		mTrackAnim.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				float scale = 1.55f;
				t = t * scale - (scale - 0.45f);
				return 1.2f - t*t;
			}
		});
	}

	/**
	 * Put the listeners to the buttons
	 * @param context
	 * @param channelType
	 * @param channelId 
	 */
	private void setQuickToolBarItems(Context context,
			Channel.ChannelType channelType, boolean isChannelOnline, long scheduleId, long channelId,
			boolean isDetail) {
		
		// These lookups must run before the setId calls below, because after renumbering the R.id
		// values no longer find the buttons.
		ViewGroup container = (ViewGroup) mWindow.findViewById(R.id.quicktoolbar_container_items);
		// hit areas
		Button buttonDetails = (Button) container.findViewById(R.id.quicktoolbar_button_details);
		Button buttonWatchLive = (Button) container.findViewById(R.id.quicktoolbar_button_watchlive);
		Button buttonWatch = (Button) container.findViewById(R.id.quicktoolbar_button_watch);
		Button buttonAttend = (Button) container.findViewById(R.id.quicktoolbar_button_attend);
		Button buttonUnattend = (Button) container.findViewById(R.id.quicktoolbar_button_unattend);
		Button buttonShare = (Button) container.findViewById(R.id.quicktoolbar_button_share);
		Button buttonFollow = (Button) container.findViewById(R.id.quicktoolbar_button_follow);
		Button buttonUnfollow = (Button) container.findViewById(R.id.quicktoolbar_button_unfollow);
		
		ULog.d(TAG, "attendingAdapter (eventId= " + scheduleId + ")");
		attendedAdapter = new VisibilityAlternatingAdapter(ProviderConsts.CONTENT_URI, ProviderConsts.ContentType.attended,
                context, buttonUnattend, buttonAttend, scheduleId);
		
		joinedAdapter = new VisibilityAlternatingAdapter(ProviderConsts.CONTENT_URI, ProviderConsts.ContentType.joined, context,
				buttonUnfollow, buttonFollow, channelId);
		
		// Each direct Button child of the container gets a listener. The click happens later, so
		// v.getId() returns the renumbered id assigned below, not the layout id.
		int count = container.getChildCount();
		for(int i=0;i<count; i++){
			if(container.getChildAt(i) instanceof Button){
				((Button)container.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedItemId = v.getId();
				    	dismiss();
					}
				});
			}
		}
		
		// Paired buttons share one result code: both watch buttons report 1, attend and follow 5,
		// unattend and unfollow 6, details 2, share 3. The caller learns the action, not which
		// button was pressed.
		buttonDetails.setId(2);
		buttonWatchLive.setId(1);
		buttonWatch.setId(1);
		buttonAttend.setId(5);
		buttonUnattend.setId(6);
		buttonShare.setId(3);
		buttonFollow.setId(5);
		buttonUnfollow.setId(6);
		
		// hide the details button when already on a detail screen
		buttonDetails.setVisibility( isDetail ? View.GONE : View.VISIBLE );
		
		// LIVE keeps watch-live only while the channel is online and turns off attending. RECORDED
		// keeps only plain watch and turns off both adapters. UPCOMING hides both watch buttons
		// and turns off following. Any other type leaves every button as laid out.
		switch (channelType) {
			case LIVE:
				if (!isChannelOnline) {
					buttonWatchLive.setVisibility(View.GONE);
				}
				buttonWatch.setVisibility(View.GONE);
				attendedAdapter.setEnabled(false);
				break;
			case RECORDED:
				buttonWatchLive.setVisibility(View.GONE);
				attendedAdapter.setEnabled(false);
				joinedAdapter.setEnabled(false);
				break;
			case UPCOMING:
				buttonWatchLive.setVisibility(View.GONE);
				buttonWatch.setVisibility(View.GONE);
				joinedAdapter.setEnabled(false);
				break;
		}
	}


	/**
	 * Show the popup. The view paramiter has to be anchored on screen.
	 * @param anchor Rectangular anchor area to where the popup should be displayed. You can get
	 *        the location of your anchor view with android.view.View.getLocationOnScreen().
	 */
	public synchronized void show(Rect anchor) {
		// Copying the rect lets the caller reuse its own object without moving the popup.
		mAnchor = new Rect(anchor);
		showInternal();
	}

	private void showInternal() {
		mDecor = mWindow.getDecorView();

		WindowManager.LayoutParams l = mWindow.getAttributes();
		// Display height, used to measure the free space under the anchor.
		int wh = mWindowManager.getDefaultDisplay().getHeight();
		l.width  = WindowManager.LayoutParams.WRAP_CONTENT;
		l.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Measuring fills in the measured heights of the decor, arrows and frames that are read
		// next.
		mDecor.measure(l.width, l.height);
		// The popup body is the decor height minus one arrow and one frame, since only one arrow
		// and one frame are visible at a time.
		int blockHeight =
			+ mDecor.getMeasuredHeight()
			- mArrowUp.getMeasuredHeight()
			- mFrameUp.getMeasuredHeight();

		l.gravity = Gravity.TOP | Gravity.LEFT;
		l.x = 0;

		// Example: wh=1080, blockHeight=200, anchor.bottom=900. Here 180 < 270, so the popup goes
		// above with y = anchor.top + 9 - 200. With anchor.bottom=700 there are 380 pixels free,
		// so it goes below at y=691.
		if (wh - mAnchor.bottom < blockHeight + MINIMUM_BUTTOM_SPACE) {
			mArrowUp.setVisibility(View.GONE);
			mArrowDown.setVisibility(View.VISIBLE);
			mFrameUp.setVisibility(View.VISIBLE);
			mFrameDown.setVisibility(View.GONE);
			l.y = mAnchor.top + ARROW_PADDING - blockHeight;
		}
		else {
			mArrowUp.setVisibility(View.VISIBLE);
			mArrowDown.setVisibility(View.GONE);
			mFrameUp.setVisibility(View.GONE);
			mFrameDown.setVisibility(View.VISIBLE);
			l.y = mAnchor.bottom - ARROW_PADDING;
		}

		l.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		mTrack.startAnimation(mTrackAnim);
	}

	public synchronized void dismiss() {
		// The listener runs before cleanup, so selectedItemId must already hold its final value
		// when dismiss is called.
		if (mDismissListener != null) {
			mDismissListener.onDismiss(this);
		}
		
		dismissInternal();
	}
	
	private void dismissInternal() {
		if(attendedAdapter != null) attendedAdapter.clear();
		if(joinedAdapter != null) joinedAdapter.clear();
		
		// mDecor is set only by showInternal, so panels close at most once per show. The adapters,
		// however, are cleared on every call.
		boolean mShowing = mDecor != null;

		if (mShowing) {
			mDecor = null;
			mWindow.closeAllPanels();
		}
	}

	private void onBackPressed() {
		selectedItemId = -2;
    	dismiss();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent");
		// The window's views get the key first. Only an unconsumed key reaches this object's
		// KeyEvent.Callback methods, where only the back key release is handled.
		if (mWindow.superDispatchKeyEvent(event)) {
			return true;
		}
		return event.dispatch(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is acted on when the key is released, because onKeyDown returns false for every
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return false;
	}

	@Override
	public void onContentChanged() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	@Override
	public void onAttachedToWindow() {
	}

	@Override
	public void onDetachedFromWindow() {
	}
	
	/**
	 * Rewrites an ACTION_DOWN that falls outside the decor's hit rect as ACTION_OUTSIDE. If the
	 * decor is null, before show or after dismiss, the exception is caught and the event stays
	 * unchanged.
	 */
	protected void detectEventOutside(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			try{
				mDecor.getHitRect(mRect);
				mRect.top = mRect.top;
				mRect.bottom = mRect.bottom;
				int x = (int)event.getX();
				int y = (int)event.getY();
				
				// if touched outside of the decor mark the event as outside
				if (!mRect.contains(x, y)) {
					event.setAction(MotionEvent.ACTION_OUTSIDE);
				}
			} catch (NullPointerException e) { /* no decor available */ }
		}
	}
	
	/**
	 * A touch outside the decor dismisses the toolbar.
	 */
	@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// An outside touch records -3, dismisses and consumes the event. Every other touch
			// goes to the window as usual.
			detectEventOutside(event);
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				selectedItemId = -3;
		    	dismiss();
				return true;
			}
			
			return mWindow.superDispatchTouchEvent(event);
		}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return mWindow.superDispatchTrackballEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return mWindow.superDispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return false;
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return null;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return false;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		// The search event is ignored, so this always returns false like the no-argument version.
		return onSearchRequested();
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		// Attribute changes reach the window manager only while the popup is showing.
		if (mDecor != null) {
		    mWindowManager.updateViewLayout(mDecor, attrs);
		}
	}

	public int getSelectedItemId() {
		return selectedItemId;
	}

	public void setSelectedItemId(int selectedItemId) {
		this.selectedItemId = selectedItemId;
	}

	/* Honeycomb methods */
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		// Goes through HoneycombHelper, which only calls the window's
		// superDispatchKeyShortcutEvent.
		return HoneycombHelper.superDispatchKeyShortcutEvent(mWindow, event);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return null;
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		// The type is ignored, so this returns null like the one-argument version.
		return onWindowStartingActionMode(callback);
	}
	
	/**
	 * Wraps the Honeycomb window call.
	 */
	static class HoneycombHelper {
		
		static boolean superDispatchKeyShortcutEvent(Window w, KeyEvent event) {
			return w.superDispatchKeyShortcutEvent(event);
		}		
	}
}
