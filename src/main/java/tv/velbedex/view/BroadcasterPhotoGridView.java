/*
 * Draws a three-by-three guide grid as two vertical and two horizontal inner lines, each flanked
 * on both sides by a thin outer line in a second paint. Thickness and colours come from styled
 * attributes or dp defaults in the constructors; the rectangles are rebuilt in onSizeChanged from
 * the view's size and padding, and onDraw only paints that cached list.
 */
package tv.velbedex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.velbedex.R;

/**
 * Draws a grid over the photo
 */
public class BroadcasterPhotoGridView extends View
{
    public static final Logger logger = LoggerFactory.getLogger(BroadcasterPhotoGridView.class);

    private static final int GRIDLINE_INNER_THICKNESS_DEFAULT_DP = 1;
    private static final int GRIDLINE_OUTER_THICKNESS_DEFAULT_DP = 1;
    private static final int DEFAULT_INNER_COLOR = 0x3e000000 + Color.WHITE;
    private static final int DEFAULT_OUTER_COLOR = 0x12000000;

    /**
     * Inner line width in pixels, from attribute 0 or 1dp converted with the screen density.
     */
    private float gridLineInnerThickness;
    /**
     * Always the 1dp default converted to pixels; no attribute is read for it.
     */
    private float gridLineOuterThickness;
    private Paint innerPaint = new Paint();
    private Paint outerPaint = new Paint();
    private List<RectangleHolder> rectangles;

    private final DisplayMetrics displayMetrics;

    public BroadcasterPhotoGridView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        displayMetrics = context.getResources().getDisplayMetrics();
        initAttrs(attributeSet);
    }

    public BroadcasterPhotoGridView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        displayMetrics = context.getResources().getDisplayMetrics();
        initAttrs(attributeSet);
    }


    public BroadcasterPhotoGridView(Context context)
    {
        super(context);
        displayMetrics = context.getResources().getDisplayMetrics();
        initAttrs(null);
    }

    private void initAttrs(AttributeSet attributeSet)
    {
        // Values are read by position in the styleable array: 0 inner thickness, 1 inner colour, 2
        // outer colour.
        TypedArray attrs = getContext().obtainStyledAttributes(attributeSet, R.styleable.BroadcasterPhotoGridView);
        gridLineInnerThickness = attrs.getDimension(0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GRIDLINE_INNER_THICKNESS_DEFAULT_DP, displayMetrics));
        gridLineOuterThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GRIDLINE_OUTER_THICKNESS_DEFAULT_DP, displayMetrics);
        innerPaint.setColor(attrs.getColor(1, DEFAULT_INNER_COLOR));
        outerPaint.setColor(attrs.getColor(2, DEFAULT_OUTER_COLOR));
        attrs.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Lines depend on width, height and padding, so they are recomputed whenever the size
        // changes.
        rectangles = createRectangles();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Draws the list that onSizeChanged last built, so that list must exist before the first
        // draw.
        for (RectangleHolder holder: rectangles)
        {
            canvas.drawRect(holder.rectangle, holder.paint);
        }
    }

    /**
     * Returns twelve rectangles: for each of the four inner lines, the line itself and one outer
     * line on each side. E.g. width 300 with 2px lines gives a first vertical line at x 99 to 101
     * and outer lines at 97 to 99 and 101 to 103.
     */
    private List<RectangleHolder> createRectangles()
    {
        final float leftHalfInnerThickness = gridLineInnerThickness / 2;
        final float rightHalfInnerThickness = leftHalfInnerThickness;

        ArrayList<RectangleHolder> retList = new ArrayList<RectangleHolder>();

        // Integer division: a width of 301 still puts the first line at 100. Vertical lines run
        // between the top and bottom padding, but their x positions ignore horizontal padding.
        float inner1RectleftWall = (getWidth() / 3);
        float outerRectTopWall = getPaddingTop();
        float inner1RectrightWall = inner1RectleftWall + rightHalfInnerThickness;
        inner1RectleftWall -= leftHalfInnerThickness;
        float inner1RectBottomWall = getHeight() - getPaddingBottom();
        RectF innerRectangle = new RectF(inner1RectleftWall, outerRectTopWall, inner1RectrightWall , inner1RectBottomWall);
        retList.add(new RectangleHolder(innerRectangle, innerPaint));

        addLeftAdjacentOuterRectangle(retList, outerPaint, inner1RectleftWall, outerRectTopWall, inner1RectBottomWall);
        addRightAdjacentOuterRectangle(retList, outerPaint, outerRectTopWall, inner1RectrightWall, inner1RectBottomWall);

        // The whole third is doubled by the shift, so width 301 gives 200 rather than two thirds
        // of 301.
        float inner2RectleftWall = ( (getWidth() / 3) << 1);
        float inner2RectrightWall = inner2RectleftWall + rightHalfInnerThickness;
        inner2RectleftWall -= leftHalfInnerThickness;
        innerRectangle = new RectF(inner2RectleftWall, outerRectTopWall, inner2RectrightWall , inner1RectBottomWall);
        retList.add(new RectangleHolder(innerRectangle, innerPaint));

        addLeftAdjacentOuterRectangle(retList, outerPaint, inner2RectleftWall, outerRectTopWall, inner1RectBottomWall);
        addRightAdjacentOuterRectangle(retList, outerPaint, outerRectTopWall, inner2RectrightWall, inner1RectBottomWall);

        float outerRectleftWall = getPaddingLeft();
        float outerRectrightWall = getWidth() - getPaddingRight();

        // Horizontal lines span from left to right padding, at y positions that ignore vertical
        // padding.
        float inner3RectTopWall = (getHeight() / 3);
        float inner3RectBottomWall = inner3RectTopWall + rightHalfInnerThickness;
        inner3RectTopWall -= leftHalfInnerThickness;
        innerRectangle = new RectF(outerRectleftWall, inner3RectTopWall, outerRectrightWall, inner3RectBottomWall);
        retList.add(new RectangleHolder(innerRectangle, innerPaint));

        addTopAdjacentOuterRectangle(retList, outerPaint,  outerRectleftWall, inner3RectTopWall, outerRectrightWall);
        addBottomAdjacentOuterRectangle(retList, outerPaint,  outerRectleftWall, outerRectrightWall, inner3RectBottomWall);

        float inner4RectTopWall = ((getHeight() / 3) << 1);
        float inner4RectBottomWall = inner4RectTopWall + rightHalfInnerThickness;
        inner4RectTopWall -= leftHalfInnerThickness;
        innerRectangle = new RectF(outerRectleftWall, inner4RectTopWall, outerRectrightWall, inner4RectBottomWall);
        retList.add(new RectangleHolder(innerRectangle, innerPaint));

        addTopAdjacentOuterRectangle(retList, outerPaint,  outerRectleftWall, inner4RectTopWall, outerRectrightWall);
        addBottomAdjacentOuterRectangle(retList, outerPaint,  outerRectleftWall, outerRectrightWall, inner4RectBottomWall);

        return retList;
    }

    private void addRightAdjacentOuterRectangle(final ArrayList<RectangleHolder> retList, final Paint outerPaint, final float outerRectTopWall, final float innerRectRightWall, final float innerRectBottomWall)
    {
        float outerRectRightWall = innerRectRightWall + gridLineOuterThickness;
        RectF outerRec = new RectF(innerRectRightWall, outerRectTopWall, outerRectRightWall, innerRectBottomWall);
        retList.add(new RectangleHolder(outerRec, outerPaint));
    }

    private void addLeftAdjacentOuterRectangle(final ArrayList<RectangleHolder> retList, final Paint outerPaint, final float innerRectLeftWall, final float outerRectTopWall, final float innerRectBottomWall)
    {
        float outerRectLeftWall = innerRectLeftWall - gridLineOuterThickness;
        RectF outerRec = new RectF(outerRectLeftWall, outerRectTopWall, innerRectLeftWall, innerRectBottomWall);
        retList.add(new RectangleHolder(outerRec, outerPaint));
    }

    private void addTopAdjacentOuterRectangle(final ArrayList<RectangleHolder> retList, final Paint outerPaint, final float innerRectLeftWall, final float innerRectTopWall, final float innerRectRightWall)
    {
        float outerRectTopWall = innerRectTopWall - gridLineOuterThickness;
        RectF outerRec = new RectF(innerRectLeftWall, outerRectTopWall, innerRectRightWall, innerRectTopWall);
        retList.add(new RectangleHolder(outerRec, outerPaint));
    }

    private void addBottomAdjacentOuterRectangle(final ArrayList<RectangleHolder> retList, final Paint outerPaint, final float innerRectLeftWall, final float innerRectRightWall, final float innerRectBottomWall)
    {
        float outerRectBottomWall = innerRectBottomWall + gridLineOuterThickness;
        RectF outerRec = new RectF(innerRectLeftWall, innerRectBottomWall, innerRectRightWall, outerRectBottomWall);
        retList.add(new RectangleHolder(outerRec, outerPaint));
    }

    /**
     * Pairs a rectangle with the paint it is drawn with, so onDraw needs no per-rectangle logic.
     */
    static class RectangleHolder
    {
        final RectF rectangle;
        final Paint paint;

        public RectangleHolder(final RectF rectangle, final Paint paint)
        {
            this.rectangle = rectangle;
            this.paint = paint;
        }
    }
}
