/*
 * Slides a bottom-anchored view out of sight while nested content scrolls one way and brings it
 * back when the direction reverses. Pre-scroll and fling events both go to handleDirection, which
 * uses hidden so that an animation starts only when the state changes. A single animator is kept
 * per behavior and cancelled before each new target. from() looks up the behavior attached to a
 * view's CoordinatorLayout params.
 */
package tv.velbedex.ve.bottomnavbar;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

/**
 * Behavior for views anchored at the bottom of a CoordinatorLayout that slides the view
 * out or back in depending on the direction reported by {@link VerticalScrollingBehavior}.
 */
@Keep
public class BottomNavigationBehavior<V extends View> extends VerticalScrollingBehavior<V> {
	private static final Interpolator INTERPOLATOR = new LinearOutSlowInInterpolator();
	private ViewPropertyAnimatorCompat mTranslationAnimator;
	/**
	 * True after the view has slid out; without it, every scroll event in the same direction would
	 * restart the animation.
	 */
	private boolean hidden = false;

	public BottomNavigationBehavior() {
		super();
	}

	public BottomNavigationBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onLayoutChild(final CoordinatorLayout parent,	final V child, final int layoutDirection) {
		return super.onLayoutChild(parent, child, layoutDirection);
	}

	@Override
	public void onNestedVerticalOverScroll(CoordinatorLayout coordinatorLayout, V child, int direction, int currentOverScroll, int totalOverScroll) {
	}

	@Override
	public void onDirectionNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int scrollDirection) {
		// Only the direction matters here; dx, dy and consumed are left untouched.
		handleDirection(child, scrollDirection);
	}

	// -1 shows the view again, 1 slides it out by its own height
	private void handleDirection(V child, int scrollDirection) {
		if(scrollDirection==-1 && hidden) {
			hidden = false;
			animateOffset(child, 0);
		} else if(scrollDirection==1 && !hidden) {
			hidden = true;
			// The offset equals the view's own height, so a 56-pixel bar moves 56 pixels down and
			// out of view; an offset of 0 restores it.
			animateOffset(child, child.getHeight());
		}
	}

	@Override
	protected boolean onNestedDirectionFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, int scrollDirection) {
		handleDirection(child, scrollDirection);
		return true;
	}

	private void animateOffset(final V child, final int offset) {
		// Cancelling first means a reversal during an animation heads from the current position
		// toward the new target.
		ensureOrCancelAnimator(child);
		mTranslationAnimator.translationY(offset).start();
	}

	private void ensureOrCancelAnimator(final V child) {
		// The animator is created for the first child passed in, with a 300 ms duration, and
		// reused on later calls.
		if(mTranslationAnimator == null) {
			mTranslationAnimator = ViewCompat.animate(child);
			mTranslationAnimator.setDuration(300);
			mTranslationAnimator.setInterpolator(INTERPOLATOR);
		} else {
			mTranslationAnimator.cancel();
		}
	}

	@SuppressWarnings("unchecked")
	public static <V extends View> BottomNavigationBehavior<V> from(V view) {
		// This throws IllegalArgumentException if the view is not a CoordinatorLayout child or
		// carries another kind of behavior; the cast to the caller's V is unchecked.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (!(params instanceof CoordinatorLayout.LayoutParams)) {
			throw new IllegalArgumentException(
					"The view is not a child of CoordinatorLayout");
		}
		CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params)
				.getBehavior();
		if (!(behavior instanceof BottomNavigationBehavior)) {
			throw new IllegalArgumentException(
					"The view is not associated with ottomNavigationBehavior");
		}
		return (BottomNavigationBehavior<V>) behavior;
	}
}
