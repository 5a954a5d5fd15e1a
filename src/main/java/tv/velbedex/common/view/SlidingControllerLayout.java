package tv.velbedex.common.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame layout that lets a registered child view be dragged vertically
 * when the touch starts over a given drag target.
 */
public class SlidingControllerLayout extends FrameLayout {

	private static final Logger logger = LoggerFactory.getLogger(SlidingControllerLayout.class);
	/**
	 * Sensitivity of the drag helper.
	 */
	private static final float DEFAULT_SENSITIVITY = 1f;
	/**
	 * Speed limit for swipe gesture.
	 */
	private static final float SPEED_LIMIT = 800f;
	/**
	 * Vertical drag helper.
	 */
	private ViewDragHelper viewDragHelper;
	/**
	 * Vertical requested range for the view to be able to be dragged vertically.
	 */
	private int verticalRange;
	/**
	 * The multiplier to apply to the layout height to get the {@link #verticalRange}.
	 */
	private float verticalDragRatio;
	/**
	 * The view that can be dragged.
	 */
	private View draggingView;
	/**
	 * The element that by dragging will lead to sliding.
	 */
	private View dragTarget;
	/**
	 * Listener to get the state of the sliding.
	 */
	private SlidingListener listener;
	/**
	 * The current state of view dragging.
	 */
	private int draggingState;

	public SlidingControllerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only gestures that start over the drag target are intercepted. Any other touch reaches
		// the children as usual.
		return isEventOverDragTarget(ev) && viewDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;

		// Once a drag or settle is under way, events keep going to the helper even after the
		// finger leaves the target. This way the drag is not cut off halfway.
		if (isEventOverDragTarget(event) || isMoving()) {
			viewDragHelper.processTouchEvent(event);
		} else {
			result = super.onTouchEvent(event);
		}

		return result;
	}

	@Override
	public void computeScroll() {
		// The helper is only created in onFinishInflate, and it is skipped in the layout editor.
		if(!isInEditMode() && viewDragHelper != null) {
			// Runs the settle animation one frame at a time until continueSettling reports that it
			// is done.
			if (viewDragHelper.continueSettling(true)) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		}
	}

	/**
	 * Must be called before any drag works: tryCaptureView accepts only draggingView, and the
	 * callbacks call listener. Before the first layout the height is 0, so the range is 0 until
	 * onSizeChanged recomputes it.
	 */
	public void registerForDragging(View draggingView, View dragTarget, float dragRatio, SlidingListener listener) {
		this.draggingView = draggingView;
		this.dragTarget = dragTarget;
		this.listener = listener;
		this.verticalDragRatio = dragRatio;

		ensureStateWhileDragging(draggingView);

		updateVerticalDragRange(getHeight());
	}

	@Override
	protected void onFinishInflate() {
		// The touch methods use this helper, so the layout is expected to be inflated from XML.
		viewDragHelper = ViewDragHelper.create(this, DEFAULT_SENSITIVITY, new DragHelperCallback());

		super.onFinishInflate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Example: a height of 1000 with a ratio of 0.6 gives a range of 600.
		updateVerticalDragRange(h);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	private boolean isEventOverDragTarget(MotionEvent ev) {
		boolean overDragTarget = false;

		if (dragTarget != null && viewDragHelper != null) {
			final int[] xyLocation = new int[2];

			dragTarget.getLocationOnScreen(xyLocation);

			final int topBoundary = xyLocation[1];
			// Screen coordinates are compared with the raw event Y. Both bounds are exclusive, so
			// touches on the edge rows don't count.
			final int bottomBoundary = xyLocation[1] + dragTarget.getMeasuredHeight();

			final int rawY = (int) ev.getRawY();

			overDragTarget = rawY > topBoundary && rawY < bottomBoundary;
		}

		return overDragTarget;
	}

	private boolean isMoving() {
		return draggingState == ViewDragHelper.STATE_SETTLING || draggingState == ViewDragHelper.STATE_DRAGGING;
	}

	private void updateVerticalDragRange(int parentHeight) {
		// The cast truncates: 999 * 0.5 gives 499.
		verticalRange = (int) (parentHeight * verticalDragRatio);
	}

	/**
	 * While the view is being dragged or settling, restores its previous bounds
	 * after every layout pass, so a relayout of the parent doesn't resize or move it.
	 *
	 * @param view the view to make safe from re positioning
	 */
	private void ensureStateWhileDragging(final View view) {
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			                                  int oldRight, int oldBottom) {
				// Bounds are only restored while dragging or settling. When idle, normal layout
				// applies.
				if (isMoving()) {
					view.setTop(oldTop);
					view.setBottom(oldBottom);
					view.setLeft(oldLeft);
					view.setRight(oldRight);
				}
			}
		});
	}

	class DragHelperCallback extends ViewDragHelper.Callback {

		/**
		 * Last reported top position of the dragged view.
		 */
		private int lastTop;

		@Override
		public void onViewDragStateChanged(int state) {
			// Repeated reports of the same state are ignored.
			if (state != draggingState) {
				final int stateBeforeUpdate = draggingState;

				// A drag that ends without a settle is already reported by onViewReleased.
				if (stateBeforeUpdate == ViewDragHelper.STATE_SETTLING
						&& state == ViewDragHelper.STATE_IDLE) {
					// The listener fires only when the view stops exactly at 0 or at
					// verticalRange. Stopping anywhere else notifies nothing.
					if (lastTop == 0) {
						listener.onOpened();
					} else if (lastTop == verticalRange) {
						listener.onClosed();
					}
				}

				draggingState = state;
			}
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			lastTop = top;
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// A nonzero range lets the helper treat the child as vertically draggable.
			return child.getHeight();
		}

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return child.equals(draggingView);
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			final int topBound = getPaddingTop();
			// Keeps the view's top between the top padding and verticalRange.
			final int bottomBound = verticalRange;

			return Math.min(Math.max(top, topBound), bottomBound);
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			final float top = verticalRange;
			boolean settleToBottom;

			// When the view is released exactly at an end, the listener is told at once and no
			// settle is started.
			if (lastTop == 0) {
				listener.onOpened();
			} else if (lastTop == top) {
				listener.onClosed();
			} else {
				// Take into account vertical velocity to snap to an end.
				// If the velocity is not high enough, use the final vertical position instead.
				settleToBottom = yvel > SPEED_LIMIT;
				// Velocity is in pixels per second. A fling faster than 800 in either direction
				// snaps to that end. Otherwise the halfway point decides: with a range of 600, a
				// top below 300 settles up and a top above 300 settles down.
				final boolean settleToTop = yvel < -SPEED_LIMIT;

				if (!settleToBottom && !settleToTop) {
					settleToBottom = lastTop > top / 2f;
				}

				final int finalTop = settleToBottom ? verticalRange : 0;

				// A true result means motion remains; computeScroll then continues it on later
				// frames.
				if (viewDragHelper.settleCapturedViewAt(0, finalTop)) {
					ViewCompat.postInvalidateOnAnimation(SlidingControllerLayout.this);
				}
			}
		}

	}

	/**
	 * Listener helping to understand UI state.
	 */
	public interface SlidingListener {

		/**
		 * Called when the dragged view ends up at the top.
		 */
		void onOpened();
		/**
		 * Called when the dragged view ends up at the bottom of its vertical range.
		 */
		void onClosed();
	}
}
