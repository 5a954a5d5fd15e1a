/*
 * Runs the broadcaster's yes/no poll from the screen. Clicks on the start button, stop button and
 * optional menu toggle all go to onClick. That method starts or stops the poll through the
 * broadcaster, or swaps the normal control row for a start or stop row. The swapped row reverts
 * after five seconds through a delayed runnable, and hideControl reverts it at once. The
 * pollRunning flag decides which row the toggle opens, whether the results panel shows and whether
 * the toggle is checked.
 */
package tv.velbedex.velbedex.broadcast;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import tv.velbedex.android.client.broadcaster.BroadcasterController;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.velbedex.widgets.StateButton;

/* package */ final class PollController implements View.OnClickListener {

    /**
     * Delay, in milliseconds, before a shown start or stop row falls back to the normal controls.
     */
    private static final int AUTO_HIDE_POLL_CONTROL_MILLIS = 5000;

    private final BroadcasterController broadcaster;
    private final Context context;
    private final View controlsResult;
    private final View barContainer;
    private final ViewGroup pollBarYes;
    private final ViewGroup pollBarNo;
    private final TextView pollPercentYes;
    private final TextView pollPercentNo;
    private final TextView pollCountAll;
    private final Button startPoll;
    private final Button stopPoll;
    /* package */ final View controlsNormal;
    /* package */ final View controlsStartPoll;
    /* package */ final View controlsStopPoll;

    private final String question;
    private final String yesString;
    private final String noString;

    /**
     * Restores the normal row and hides both poll rows. The show methods post it with a delay, and
     * hideControl runs it directly.
     */
    private final Runnable hidePollControl = new Runnable() {
        @Override
        public void run() {
            controlsNormal.setVisibility(View.VISIBLE);
            controlsStopPoll.setVisibility(View.GONE);
            controlsStartPoll.setVisibility(View.GONE);
        }
    };

    /**
     * Created with the constructing thread's Looper, so the delayed revert runs on that thread.
     */
    private final Handler handler = new Handler();

    private boolean pollRunning;

    private StateButton pollMenuItem;

    public PollController(BroadcasterController broadcaster, Context context, int question, int yes, int no,
                          Button startPoll, Button stopPoll, View controlsNormal, View controlsStartPoll, View controlsStopPoll, View controlsResult) {
        this.broadcaster = broadcaster;
        this.context = context;

        this.startPoll = startPoll;
        this.stopPoll = stopPoll;

        this.controlsNormal = controlsNormal;
        this.controlsStartPoll = controlsStartPoll;
        this.controlsStopPoll = controlsStopPoll;
        this.controlsResult = controlsResult;
        // The result widgets are looked up inside controlsResult, so its layout must contain these
        // IDs.
        barContainer = controlsResult.findViewById(R.id.bar_container);
        pollBarYes = (ViewGroup) controlsResult.findViewById(R.id.vote_yes_bar);
        pollBarNo = (ViewGroup) controlsResult.findViewById(R.id.vote_no_bar);
        pollPercentYes = (TextView) controlsResult.findViewById(R.id.vote_yes_count);
        pollPercentNo = (TextView) controlsResult.findViewById(R.id.vote_no_count);
        pollCountAll = (TextView) controlsResult.findViewById(R.id.vote_all_count);

        this.question = context.getString(question);
        this.yesString = context.getString(yes);
        this.noString = context.getString(no);

        startPoll.setOnClickListener(this);
        stopPoll.setOnClickListener(this);
    }

    public void setMenuItem(final StateButton stateButton) {
        pollMenuItem = stateButton;
        pollMenuItem.setOnClickListener(this);
    }

    /* package */ void hideControl() {
        // Reverts the rows at once, then removes every queued copy of the revert so none fires
        // later.
        hidePollControl.run();
        handler.removeCallbacks(hidePollControl);
    }

    /* package */ void showStartControl() {
        controlsNormal.setVisibility(View.GONE);
        controlsStartPoll.setVisibility(View.VISIBLE);
        handler.postDelayed(hidePollControl, AUTO_HIDE_POLL_CONTROL_MILLIS);
    }

    /* package */ void showStopControl() {
        controlsNormal.setVisibility(View.GONE);
        controlsStopPoll.setVisibility(View.VISIBLE);
        handler.postDelayed(hidePollControl, AUTO_HIDE_POLL_CONTROL_MILLIS);
    }

    /* package */ void start() {
        pollRunning = true;
        // Zeroes the results before the panel becomes visible, so no counts from an earlier poll
        // show.
        setVotes(0, 0);
        broadcaster.startPoll(question, yesString, noString);
        updateAfterStartStop();
    }

    public void stop() {
        // The broadcaster is told only while a poll runs, but the UI is reset on every call, even
        // when idle.
        if (pollRunning) {
            pollRunning = false;
            broadcaster.stopPoll();
        }
        updateAfterStartStop();
    }

    private void updateAfterStartStop() {
        controlsResult.setVisibility(pollRunning ? View.VISIBLE : View.GONE);
        hideControl();
        if (pollMenuItem != null) {
            pollMenuItem.setChecked(pollRunning);
        }
    }

    /* package */ boolean isRunning() {
        return pollRunning;
    }

    private boolean isControlVisible() {
        return ((controlsStartPoll.getVisibility() == View.VISIBLE) ||
                (controlsStopPoll.getVisibility() == View.VISIBLE));
    }

    @Override
    public void onClick(View v) {
        if (v == startPoll) {
            start();
        }
        else if (v == stopPoll) {
            stop();
        }
        else if (v == pollMenuItem) {
            // If a start or stop row is open, a menu click closes it. Otherwise it opens the stop
            // row while a poll runs and the start row while idle.
            if (isControlVisible()) {
                hideControl();
            } else {
                if (pollRunning) {
                    showStopControl();
                } else {
                    showStartControl();
                }
            }
            // Ties the toggle's checked state to pollRunning, not to the click.
            pollMenuItem.setChecked(pollRunning);
        }
    }

    /**
     * Example: 3 yes and 1 no give a sum of 4 and fractions 0.75 and 0.25. The labels then read 75
     * and 25, and the bars fill three quarters and one quarter of the container. With no votes,
     * both fractions stay 0 and nothing is divided by zero.
     */
    public void setVotes(int yes, int no) {
        float yesPercent = 0f;
        float noPercent = 0f;
        int sum = yes + no;
        if (sum != 0) {
            yesPercent = ((float) yes / sum);
        }
        if (sum != 0) {
            noPercent = ((float) no / sum);
        }

        // getWidth is 0 until the container has been laid out, and then both bars get width 0.
        final int barLength = barContainer.getWidth();

        pollPercentYes.setText(context.getString(R.string.vote_count_format, Math.round(yesPercent * 100)));
        pollPercentNo.setText(context.getString(R.string.vote_count_format, Math.round(noPercent * 100)));

        setBarLength(pollBarYes, barLength, yesPercent);
        setBarLength(pollBarNo, barLength, noPercent);

        // Uses the singular text only for exactly one response.
        int countTextId = (sum == 1) ? R.string.tbl_broadcast_poll_response_count_one : R.string.tbl_broadcast_poll_response_count;
        pollCountAll.setText(context.getString(countTextId, sum));
    }

    /**
     * Sets the bar width to the rounded fraction of the full length, e.g. 400 px at 0.75 gives
     * 300. Reassigning the params requests a new layout.
     */
    private static void setBarLength(ViewGroup bar, int totalLength, float fraction) {
        final ViewGroup.LayoutParams params = bar.getLayoutParams();
        params.width = Math.round(totalLength * fraction);
        bar.setLayoutParams(params);
    }

}
