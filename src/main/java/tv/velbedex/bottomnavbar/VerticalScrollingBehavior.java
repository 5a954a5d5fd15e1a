/*
 * Follows vertical nested scrolling for a child of a CoordinatorLayout and turns the raw deltas
 * into direction values for three abstract hooks. Pre-scrolls and flings update a shared
 * scrollDirection. Unconsumed scroll feeds a separate over-scroll direction and a running total.
 * The behavior takes part only in scrolls that include the vertical axis.
 */
package tv.velbedex.bottomnavbar;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Behavior that follows vertical nested scrolls and reports their direction: -1 while the content
 * scrolls down (finger moves down), 1 while it scrolls up. Over-scroll past the content's end is
 * summed up and reported separately.
 */
public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * Sum of the unconsumed dy since the over-scroll direction last changed. It is reset to 0 on
     * each change.
     */
    private int totalDyUnconsumed = 0;
    /**
     * Stays 0 until the first nonzero over-scroll, then holds -1 or 1.
     */
    private int overScrollDirection = 0;
    /**
     * Last known scroll direction. A zero dy leaves it unchanged, so the hook gets the previous
     * direction.
     */
    private int scrollDirection = 0;

    public VerticalScrollingBehavior() {
        super();
    }

    public VerticalScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param direction         -1 or 1, the direction of the over-scroll
     * @param currentOverScroll the over-scroll of this event
     * @param totalOverScroll   the over-scroll summed since the direction last changed
     */
    public abstract void onNestedVerticalOverScroll(CoordinatorLayout coordinatorLayout, V child, int direction,
                                                    int currentOverScroll, int totalOverScroll);

    public abstract void onDirectionNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target,
                                                    int dx, int dy, int[] consumed, int scrollDirection);

    protected abstract boolean onNestedDirectionFling(CoordinatorLayout coordinatorLayout, V child, View target,
                                                      float velocityX, float velocityY, int scrollDirection);

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                       View target, int nestedScrollAxes) {
        // Declining here means the coordinator sends no further nested callbacks for that scroll.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed,
                               int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A change of sign restarts the total. For example, dyUnconsumed 10 and then 20 give
        // direction 1 and total 30; a following -5 switches to -1 and the total becomes -5. A
        // value of 0 keeps the direction and adds nothing.
        if (dyUnconsumed > 0 && overScrollDirection != 1) {
            totalDyUnconsumed = 0;
            overScrollDirection = 1;
        } else if (dyUnconsumed < 0 && overScrollDirection != -1) {
            totalDyUnconsumed = 0;
            overScrollDirection = -1;
        }
        totalDyUnconsumed += dyUnconsumed;
        // Runs on every nested scroll, including those with zero unconsumed dy, so the hook also
        // sees zero over-scroll.
        onNestedVerticalOverScroll(coordinatorLayout, child, overScrollDirection, dyUnconsumed, totalDyUnconsumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy,
                                  int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        if (dy > 0) {
            scrollDirection = 1;
        } else if (dy < 0) {
            scrollDirection = -1;
        }
        // consumed is passed on unchanged so that the hook can record how much of dx and dy it
        // used.
        onDirectionNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, scrollDirection);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX,
                                 float velocityY, boolean consumed) {
        super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
        // A velocityY of exactly 0 counts as -1.
        scrollDirection = velocityY > 0 ? 1 : -1;
        return onNestedDirectionFling(coordinatorLayout, child, target, velocityX, velocityY, scrollDirection);
    }
}
