/*
 * A text view that shows how long ago a stored timestamp was, through Util.getFriendlyTime. The
 * text is recomputed from the timestamp and three string resource ids on every draw, so it only
 * changes when the view is redrawn.
 */
package tv.velbedex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import tv.velbedex.velbedex.util.Util;

// Shows a friendly time for the base timestamp, recomputed on every draw so the display stays fresh
public class FriendlyTimeAutoUpdateTextView extends AppCompatTextView {

    /**
     * Seconds since the epoch; converted to milliseconds before formatting.
     */
    protected long baseTime = 0; // In seconds.
    /**
     * Resource ids stay 0 until setResIdsForTimeDisplayStrings is called, and are passed to the
     * formatter as they are.
     */
    protected int justNowResId = 0;
    protected int timeFormatResId = 0;
    protected int dateFormatResId = 0;

    public FriendlyTimeAutoUpdateTextView(Context context) {
        super(context);
    }

    public FriendlyTimeAutoUpdateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FriendlyTimeAutoUpdateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBaseTimeStampInSecs(long baseTime){
        this.baseTime = baseTime;
    }

    public void setResIdsForTimeDisplayStrings(int justNowResId, int timeFormatResId, int dateFormatResId){
        this.justNowResId = justNowResId;
        this.timeFormatResId = timeFormatResId;
        this.dateFormatResId = dateFormatResId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text is set before super.onDraw so the frame being drawn already shows the current
        // value.
        setText(Util.getFriendlyTime(baseTime * 1000L, getContext(), justNowResId, timeFormatResId, dateFormatResId));

        super.onDraw(canvas);
    }
}
