/*
 * Lays out a vertically scrolling grid whose column count comes from a minimum item width, with
 * items stretched to share the width equally and every cell sized from the view at position 0.
 * Only a window of rows starting at firstVisibleItem is attached, and scrollOffset is how far the
 * first attached row sits above the top padding. Scrolling shifts the attached children and, when
 * a row edge is crossed, moves the window by one row and rebuilds it through layoutItems. The
 * window start and offset are saved and restored through State.
 */
package tv.velbedex.android.hector.list;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class StretchedGridLayoutManager extends RecyclerView.LayoutManager {
    private final int minItemWidthPixels;
    private int firstVisibleItem;
    private int scrollOffset;
    /**
     * Zero until ensureItemSize first runs; the cell size, measure specs, column count and window
     * size are computed once and reused by every later layout.
     */
    private int itemWidth;
    private int itemHeight;
    private int widthMeasureSpec;
    private int heightMeasureSpec;
    private int columnCount;
    private int visibleItemCount;


    public StretchedGridLayoutManager(int minItemWidth) {
        super();
        minItemWidthPixels = minItemWidth;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int horizontalSpace = getWidth() - getPaddingLeft() - getPaddingRight();
        // With items but no horizontal room yet, nothing is laid out; an empty adapter recycles
        // all views.
        if (getItemCount() != 0 && horizontalSpace > 0) {
            ensureItemSize(recycler, horizontalSpace);
            // A list that shrank below the first row, or a restored position past its end, starts
            // again at the top.
            if (firstVisibleItem >= getItemCount()) {
                firstVisibleItem = 0;
                scrollOffset = 0;
            }

            layoutItems(recycler);
        } else if (getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int result = dy;
        // When all rows fit, nothing scrolls and zero is reported as consumed.
        if (fitsWithoutScroll()) {
            result = 0;
        } else {
            scrollOffset += dy;
            offsetChildrenVertical(-dy);

            View topView = getChildAt(0);
            int topViewTop = getDecoratedTop(topView);
            int topViewHeight = getDecoratedBottom(topView) - topViewTop;

            View bottomView = getChildAt(getChildCount() - 1);
            int bottomViewBottom = getDecoratedBottom(bottomView);

            int rowChange = 0;
            int pixelsToSkipEventually = 0;
            // A negative offset means a gap above the first row: the window steps back one row if
            // there is one, otherwise the children are pushed back. Example: offset 20 and dy -50
            // give -30, so the children move up 30, scrollOffset returns to 0 and only -20 is
            // reported.
            if (scrollOffset < 0) {
                if (firstVisibleItem >= columnCount) {
                    rowChange = -1;
                } else {
                    pixelsToSkipEventually = scrollOffset;
                }
            } else if (bottomViewBottom < getHeight()) {
                if (getItemCount() >= firstVisibleItem + visibleItemCount) {
                    rowChange = 1;
                } else {
                    pixelsToSkipEventually = getHeight() - bottomViewBottom;
                }
            }
            if (rowChange != 0) {
                // Only one row enters or leaves per call, and scrollOffset is corrected by the row
                // height so the children keep their on-screen position after the rebuild.
                firstVisibleItem += columnCount * rowChange;
                scrollOffset -= topViewHeight * rowChange;
                layoutItems(recycler);
            }
            if (pixelsToSkipEventually != 0) {
                offsetChildrenVertical(pixelsToSkipEventually);
                result -= pixelsToSkipEventually;
                scrollOffset -= pixelsToSkipEventually;
            }
        }
        return result;
    }

    private void ensureItemSize(RecyclerView.Recycler recycler, int horizontalSpace) {
        if (itemWidth == 0) {
            View scrappedView = recycler.getViewForPosition(0);

            // Example: 1000px of width and a 300px minimum give 3 columns of 333px, with the
            // leftover pixel unused; space narrower than the minimum still gives one column.
            columnCount = Math.max(1, horizontalSpace / minItemWidthPixels);
            itemWidth = horizontalSpace / columnCount;
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Height is measured unconstrained at the fixed width, then locked as EXACTLY so every
            // cell gets the same height.
            scrappedView.measure(widthMeasureSpec, heightMeasureSpec);
            itemHeight = scrappedView.getMeasuredHeight();
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY);

            visibleItemCount = visibleRowCount() * columnCount;
        }
    }

    private void layoutItems(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);

        // The window is clipped at the end of the data, so the last row may be partial.
        int childCount = Math.min(visibleItemCount, getItemCount() - firstVisibleItem);
        for (int pos = 0; pos < childCount; pos++) {
            int offsetX = getPaddingLeft() + (pos % columnCount) * itemWidth;
            // pos is relative to the window: with 3 columns, pos 4 is column 1, row 1, placed one
            // itemWidth right and one itemHeight down, minus scrollOffset.
            int offsetY = getPaddingTop() + pos / columnCount * itemHeight - scrollOffset;
            View view = recycler.getViewForPosition(pos + firstVisibleItem);

            view.measure(widthMeasureSpec, heightMeasureSpec);
            addView(view);
            layoutDecorated(view, offsetX, offsetY, offsetX + itemWidth, offsetY + itemHeight);
        }
    }

    // Two extra rows cover partially visible rows at the top and bottom
    private int visibleRowCount() {
        return itemHeight != 0 ? verticalSpace() / itemHeight + 2 : 0;
    }

    private boolean fitsWithoutScroll() {
        // (n - 1) / columns + 1 is the row count rounded up, so 7 items in 3 columns give 3 rows.
        return getItemCount() == 0 || verticalSpace() > ((getItemCount() - 1) / columnCount + 1) * itemHeight;
    }

    private int verticalSpace() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return new State(firstVisibleItem, scrollOffset);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        State stretchedGridState = (State) state;
        // Takes effect at the next layout, where a position past the end is reset.
        firstVisibleItem = stretchedGridState.firstVisibleItem;
        scrollOffset = stretchedGridState.scrollOffset;
    }

    static class State implements Parcelable {
        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
        private int firstVisibleItem;
        private int scrollOffset;

        private State(int firstVisibleItem, int scrollOffset) {
            this.firstVisibleItem = firstVisibleItem;
            this.scrollOffset = scrollOffset;
        }

        protected State(Parcel in) {
            firstVisibleItem = in.readInt();
            scrollOffset = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in the Parcel constructor.
            dest.writeInt(firstVisibleItem);
            dest.writeInt(scrollOffset);
        }
    }
}
