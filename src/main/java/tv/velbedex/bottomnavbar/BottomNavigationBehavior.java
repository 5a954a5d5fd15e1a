/*
 * Slides its child view down out of sight and back in response to nested scrolls and flings, using
 * direction values supplied by the VerticalScrollingBehavior base class. The pre-scroll and fling
 * callbacks both go to one handler, which flips a hidden flag and animates translationY between 0
 * and the child's height. One lazily created animator is reused, and any run in progress is
 * cancelled before a new one starts. A static lookup returns the behavior attached to a view's
 * CoordinatorLayout params.
 */
package tv.velbedex.bottomnavbar;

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

@Keep
public class BottomNavigationBehavior<V extends View> extends VerticalScrollingBehavior<V> {
    private static final Interpolator INTERPOLATOR = new LinearOutSlowInInterpolator();
    private ViewPropertyAnimatorCompat mTranslationAnimator;
    /**
     * Records the target state, not how far the animation has got, so repeated events in the same
     * direction start no new animation.
     */
    private boolean hidden = false;

    public BottomNavigationBehavior() {
        super();
    }

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    /**
     * Overscroll is ignored; only direction changes move the view.
     */
    @Override
    public void onNestedVerticalOverScroll(CoordinatorLayout coordinatorLayout, V child, int direction, int currentOverScroll, int totalOverScroll) {
    }

    @Override
    public void onDirectionNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int scrollDirection) {
        handleDirection(child, scrollDirection);
    }

    // direction -1 shows the view, direction 1 slides it out
    private void handleDirection(V child, int scrollDirection) {
        // Example: the child is 56 px tall and shown. Direction 1 sets hidden and animates
        // translationY to 56, a further 1 does nothing, and -1 animates back to 0. Any other value
        // leaves the view unchanged.
        if (scrollDirection == -1 && hidden) {
            hidden = false;
            animateOffset(child, 0);
        } else if (scrollDirection == 1 && !hidden) {
            hidden = true;
            animateOffset(child, child.getHeight());
        }
    }

    @Override
    protected boolean onNestedDirectionFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, int scrollDirection) {
        handleDirection(child, scrollDirection);
        return true;
    }

    private void animateOffset(V child, int offset) {
        // Cancelling first lets a reversal in mid-slide start from the view's current translation
        // and head for the new target.
        ensureOrCancelAnimator(child);
        mTranslationAnimator.translationY(offset).start();
    }

    private void ensureOrCancelAnimator(V child) {
        if (mTranslationAnimator == null) {
            // The animator is bound to the child passed on first use, so later calls animate that
            // same view whatever child they pass.
            mTranslationAnimator = ViewCompat.animate(child);
            mTranslationAnimator.setDuration(300L);
            mTranslationAnimator.setInterpolator(INTERPOLATOR);
        } else {
            mTranslationAnimator.cancel();
        }
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomNavigationBehavior<V> from(V view) {
        // Throws IllegalArgumentException unless the view's params are CoordinatorLayout's and
        // their behavior is of this class. The unchecked cast to V rests only on that instanceof
        // check against the raw type.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof BottomNavigationBehavior)) {
            throw new IllegalArgumentException("The view is not associated with ottomNavigationBehavior");
        }
        return (BottomNavigationBehavior<V>) behavior;
    }
}
