package tv.velbedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

/**
 * This is a stopwatch that shows the time that has elapsed since the last {@code
 * start()} call. {@link #update} can be called explicitly to update the timer
 * sooner than {@link #updateDelay}. The update delay can be changed via
 * {@link #setUpdateDelay(long, TimeUnit)}.
 * 
 */
public final class ElapsedTimeView extends TextView {

    private long startTime;
    private long endTime;
    long updateDelay;
    
    /**
     * This runnable reschedules itself. Removing its pending posts before reposting keeps a single
     * tick queued, even when start() runs it while one is pending.
     */
    private Runnable updater = new Runnable() {

        public void run() {
            update();
            removeCallbacks(this);
            postDelayed(this, updateDelay);
        };
        
    };
    

    public ElapsedTimeView(Context context) {
        this(context, null);
    }

    public ElapsedTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ElapsedTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // One tick per second matches the seconds resolution of the shown text.
        setUpdateDelay(1, TimeUnit.SECONDS);
    }
    
    public void setUpdateDelay(long period, TimeUnit timeUnit) {
        // Kept in milliseconds for postDelayed, so 2 seconds becomes 2000.
        updateDelay = TimeUnit.MILLISECONDS.convert(period, timeUnit);
    }

    /**
     * Resets and updates the stopwatch.
     */
    public void reset() {
        startTime = System.currentTimeMillis();
        endTime = 0;
        update();
    }
    
    /**
     * Reset, start and update the stopwatch.
     */
    public void start() {
        reset();
        
        updater.run();
    }
    
    /**
     * @param timeUnit Converts the result to TimeUnit
     * @return Elapsed time since {@link #start}
     */
    public long getElapsedTime(TimeUnit timeUnit) {
        long millis = getElapsedTime();
        return timeUnit.convert(millis, TimeUnit.MILLISECONDS);
    }
    
    /**
     * @return Elapsed time in milliseconds since {@link #start}
     */
    private long getElapsedTime() {
        // An endTime of 0 means the stopwatch is still running.
        if (endTime == 0) {
            return System.currentTimeMillis() - startTime;
        }
        return endTime - startTime;
    }

    /**
     * Stops the stopwatch.
     */
    public void stop() {
        removeCallbacks(updater);
        endTime = System.currentTimeMillis();
    }
    
    /**
     * Updates the stopwatch immediately.
     */
    void update() {
        // For example, 3725000 ms gives 3725 s, shown as 01:02:05. Hours do not wrap at 24.
        int totalSeconds = (int) (getElapsedTime() / 1000);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        
        setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
    }
    
    
}
