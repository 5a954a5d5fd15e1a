package tv.velbedex.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import tv.velbedex.library.player.impl.util.ULog;

/**
 * Slide animation handler class.
 *
 * Can hide/show a view with animation based on a start and an end X coordinate
 */
public class HorizontalViewSlider implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, View.OnTouchListener {

	/**
	 * Tag for every log line from this class.
	 */
	private static final String TAG = "HorizontalViewSlider";

	public enum SliderState {
		OPEN, CLOSE, MANIPULATING
	}

	private static final int ANIM_TIME = 300;
	private static final int TRESHOLD_PERCENT = 20;
	private static final int DRAG_TRESHOLD_PERCENT = 5;
	private static final String HORIZONTAL_PROPERTY_X = "x";

	private final int minX, maxX;

	private SliderState mState = SliderState.CLOSE;
	/**
	 * State held just before MANIPULATING began. It picks which release threshold applies when the
	 * drag ends.
	 */
	private SliderState mPreviousState = SliderState.OPEN;

	private View mView = null;
	private View mRootView = null;

	private View mDraggable = null;

	/**
	 * The finger's X on the draggable view at ACTION_DOWN. Later move positions subtract it, so
	 * the view keeps its grip point under the finger.
	 */
	int offset_x = 0;
	/**
	 * Set only by a down on the draggable. Root touches are ignored until that happens.
	 */
	boolean isActivated = false;

	ObjectAnimator mCloseAnim = null;
	ObjectAnimator mOpenAnim = null;
	private boolean mCancelled = false;

	public interface HorizontalSlideListner {
		void onSlideIn();
		void onSlideOut();
	}
	private HorizontalSlideListner mHorizontalSlideListner = null;

	/**
	 *
	 * @param rootView - A view representing the whole view - onTouchListener will be attached to this one
	 * @param currView - The view that is to be animation
	 * @param draggable - A view on top that handles the actual dragging - onTouchListener will be attached to this one
	 * @param startX - The X axis value when transitioned to start position
	 * @param endX - The X axis value from which the animation starts or finishes
	 * @param init_state - The state of the slider when initiated
	 */
	public HorizontalViewSlider(final View rootView, final View currView, final View draggable, final int startX, final int endX, final SliderState init_state) {
		mView = currView;
		mRootView = rootView;

		ULog.d(TAG, "CREATE: %d | %d", rootView.getWidth(), endX);

		mDraggable = draggable;

		minX = startX;
		maxX = endX;

		// Each animator is built once and retargeted with setFloatValues before every start. This
		// keeps the same instances for the isRunning checks and the equals tests in the callbacks.
		mCloseAnim = ObjectAnimator.ofFloat(mView, HORIZONTAL_PROPERTY_X, maxX);
		mCloseAnim.setDuration(ANIM_TIME);
		mCloseAnim.setInterpolator(new DecelerateInterpolator());
		mCloseAnim.addListener(this);
		mCloseAnim.addUpdateListener(this);

		mOpenAnim = ObjectAnimator.ofFloat(mView, HORIZONTAL_PROPERTY_X, minX);
		mOpenAnim.setDuration(ANIM_TIME);
		mOpenAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		mOpenAnim.addListener(this);
		mOpenAnim.addUpdateListener(this);

		// Any other value, including MANIPULATING or null, starts the view closed.
		if (SliderState.OPEN.equals(init_state)) {
			setState(SliderState.OPEN, false);
		} else {
			setState(SliderState.CLOSE, false);
		}

		rootView.setOnTouchListener(this);

		draggable.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// handle touch events here
				switch(event.getActionMasked()) {

				case MotionEvent.ACTION_DOWN :

					//Get the start X position of finger
					offset_x = Math.round(event.getX());
					ULog.d(TAG, "ACTION_DOWN -> offest: %d", offset_x);
					isActivated = true;

					//Cancel any previously running animations

					if (mCloseAnim.isRunning()) {
						mCloseAnim.cancel();
					}

					if (mOpenAnim.isRunning()) {
						mOpenAnim.cancel();
					}

					break;

				default:
					break;
				}

				// Returning false leaves the gesture for other handlers.
				return false;
			}
		});

	}

	private void animateClose() {
		animateClose(ANIM_TIME);
	}
	private void animateClose(final long duration) {
		mCloseAnim.setFloatValues(mView.getX(), maxX);
		mCloseAnim.setDuration(duration);

		//Trigger only if it's not already running
		if (!mCloseAnim.isRunning()) {
			ULog.d(TAG, "Close animation start: %f to %d", mView.getX(), maxX);
			mCloseAnim.start();
		}
	}

	private void animateOpen() {
		animateOpen(ANIM_TIME);
	}
	private void animateOpen(final long duration) {
		mOpenAnim.setFloatValues(mView.getX(), minX);
		mOpenAnim.setDuration(duration);

		//Trigger only if it's not already running
		if (!mOpenAnim.isRunning()) {
			ULog.d(TAG, "Open animation start: %f to %d", mView.getX(), minX);
			mOpenAnim.start();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// handle touch events here
		switch(event.getActionMasked()) {

		// Cancel, outside and up all end the gesture the same way.
		case MotionEvent.ACTION_CANCEL : //We're awarded with the dragged stuff, so end the manipulation state
		case MotionEvent.ACTION_OUTSIDE :
		case MotionEvent.ACTION_UP :
			if (isActivated) {

				if (mState == SliderState.MANIPULATING) {

					int x = Math.round(mView.getX());
					// maxX must differ from minX or this divides by zero. Example: minX 0, maxX
					// 400, view at 100 gives 25.
					int percent = ((x-minX) * 100) / (maxX - minX);

					if (mPreviousState == SliderState.OPEN) {

						// From OPEN, the view snaps back open only if it moved less than 20%
						// toward maxX. Any further and it closes.
						if (percent < TRESHOLD_PERCENT) {
							animateOpen();
						} else {
							animateClose();
						}

					}

					if (mPreviousState == SliderState.CLOSE) {

						// From CLOSE, the view snaps back closed only if it stayed above 80%.
						// Otherwise it opens.
						if (percent > (100-TRESHOLD_PERCENT))  {
							animateClose();
						} else {
							animateOpen();
						}
					}


				} else {

					// A gesture that never became a drag acts as a tap and toggles the state.
					if (mState == SliderState.OPEN) {
						animateClose();
					} else if (mState == SliderState.CLOSE) {
						animateOpen();
					}

				}
				isActivated = false;
			}

			break;

		case MotionEvent.ACTION_MOVE :

			if (isActivated) {

				// x is the root-relative finger position minus the grip offset, clamped to [minX,
				// maxX].
				int x = Math.round(event.getX()) - offset_x;
				//Limit the movement
				if (x < minX)
					x = minX;
				if (x > maxX)
					x = maxX;

				//If we're moving, that means we're manipulating
				if (mState != SliderState.MANIPULATING) {

					int percent = ((x-minX) * 100) / (maxX - minX);

					//Let's see if we want to trigger manipulation or not
					if (percent > DRAG_TRESHOLD_PERCENT && percent < (100-DRAG_TRESHOLD_PERCENT)) {
						mPreviousState = mState;
						mState = SliderState.MANIPULATING;
					}

				}

				//Set the new coordinates for the view from/to both the view and the draggable layout
				mView.setX(x);
				// The draggable is moved with the view so the two stay aligned.
				mDraggable.setX(x);
			}

			break;

		default:
			break;
		}

		// The root keeps the gesture only when it started on the draggable.
		return isActivated;
	}

	@Override
	public void onAnimationCancel(final Animator animation) {
		if(animation.equals(mOpenAnim)) {
			//We were openning, so we're still closed - mState should be CLOSE
			mState = SliderState.CLOSE;
			ULog.d(TAG, "Open animation cancelled");
		}

		if(animation.equals(mCloseAnim)) {
			//We were closing, so we're still open - mState should be OPEN
			mState = SliderState.OPEN;
			ULog.d(TAG, "Close animation cancelled");
		}
		mCancelled = true;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		final boolean cancelled = mCancelled;
		mCancelled = false;
		if(!cancelled && animation.equals(mOpenAnim)) {
			mState = SliderState.OPEN;
			if (mHorizontalSlideListner != null) {
				mHorizontalSlideListner.onSlideIn();
			}
			ULog.d(TAG, "Open animation finished");
		}

		if(!cancelled && animation.equals(mCloseAnim)) {
			mState = SliderState.CLOSE;
			if (mHorizontalSlideListner != null) {
				mHorizontalSlideListner.onSlideOut();
			}
			ULog.d(TAG, "Close animation finished");
		}

		mRootView.invalidate();

		// Realigns the draggable to the view's final X.
		mDraggable.setX(mView.getX());
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		//Ignore
	}

	@Override
	public void onAnimationStart(Animator animation) {
		//Ignore
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Keeps the draggable tracking the view on every frame. The float is truncated to an int.
		mDraggable.setX(Float.valueOf(animation.getAnimatedValue(HORIZONTAL_PROPERTY_X).toString()).intValue());
	}

	public SliderState getState() {
		ULog.d(TAG, "state: %s", mState.name());
		return mState;
	}

	/**
	 * With animation, mState changes only when the animator ends. Without it, the state and
	 * position are set at once.
	 */
	public void setState(SliderState newState, boolean animation) {
		ULog.d(TAG, "setState: %s | animate: %b", newState.name(), animation);

		if (animation) {
			// Animate the transition
			if (newState == SliderState.OPEN) {
				animateOpen();
			} else {
				animateClose();
			}
		} else {
			mState = newState;

			if (mState == SliderState.OPEN) {
				mView.setX(minX);
			} else {
				mView.setX(maxX);
			}

			mRootView.invalidate();

			mDraggable.setX(mView.getX());
		}
	}

	/**
	 * Holds a single listener. A new one replaces the old one, and null stops callbacks.
	 */
	public void addSlideListener(HorizontalSlideListner horizontalSlideListner) {
		mHorizontalSlideListner = horizontalSlideListner;
	}
}
