package tv.velbedex.velbedex.fragments;

import android.view.MotionEvent;
import android.view.View;

import tv.velbedex.controller.StartStopTask;

/**
 * Touch listener for the buttons of a featured upcoming banner: the carousel stops advancing while
 * a button is pressed and starts again when it is let go. The touch is not consumed, so the button
 * still gets its click.
 */
public final class FUCTouchHandler implements View.OnTouchListener {

    private final StartStopTask autoAdvancer;

    public FUCTouchHandler(StartStopTask autoAdvancer) {
        this.autoAdvancer = autoAdvancer;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                autoAdvancer.stop();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                autoAdvancer.restart();
                break;
            default:
                break;
        }
        return false;
    }
}
