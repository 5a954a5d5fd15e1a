/*
 * Shows and auto-hides a single overlay view by animating its alpha, using a Handler to schedule
 * fade-outs. fadein animates the view to full opacity and restarts a timer that fades it out after
 * CONTROLS_FADE_DELAY. Two flags gate both paths: one is set by hideAndDisable and showAndEnable,
 * the other by disableFadingLogic and enableFadingLogic. setRoot must be called before the other
 * methods, since every path touches root.
 */
package tv.velbedex.objects.playerfragment;

import android.animation.Animator;
import android.os.Handler;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayControlFader {

    /**
     * Times are in milliseconds. After fadein the view reaches full opacity in 300, starts fading
     * out at 3000, and becomes invisible about 800 later, near 3800 in total.
     */
    public static final int CONTROLS_FADE_OUT_DURATION = 800;
    public static final int CONTROLS_FADE_IN_DURATION = 300;
    public static final int CONTROLS_FADE_DELAY = 3000;

    static final Logger logger = LoggerFactory.getLogger(OverlayControlFader.class);

    View root;
    /**
     * Handler() binds to the Looper of the constructing thread, so the fader must be created on a
     * thread with a Looper; the delayed fade-out then runs there.
     */
    private Handler handler = new Handler();
    private boolean isFadingLogicEnabled = true;
    private boolean isEnable = true;

    public void setRoot(View root) {
        this.root = root;
    }

    public void fadein() {
        fadein(CONTROLS_FADE_IN_DURATION);
    }

    private void fadein(int duration) {
        if (!isEnable) {
            return;
        }
        if (!isFadingLogicEnabled) {
            return;
        }
        logger.warn("fadein alpha from: " + root.getAlpha() + "to 1");
        // Clearing the listener drops the fade-out listener, so its onAnimationEnd cannot set
        // INVISIBLE after this fade-in.
        root.animate().alpha(1f).setDuration(duration).setListener(null);
        root.setVisibility(View.VISIBLE);
        delayFadeout();
    }

    public void disableFadingLogic() {
        isFadingLogicEnabled = false;
        // Passing null removes every callback on this Handler, which drops any pending fade-out.
        handler.removeCallbacksAndMessages(null);
    }

    public void enableFadingLogic() {
        isFadingLogicEnabled = true;
        delayFadeout();
    }

    public void hideAndDisable() {
        isEnable = false;
        disableFadingLogic();
        root.setVisibility(View.GONE);
    }

    public void showAndEnable() {
        isEnable = true;
        enableFadingLogic();
        // Cancels a running fade and sets alpha directly so the view appears at once;
        // enableFadingLogic above has already scheduled the next fade-out.
        root.animate().setListener(null).cancel();
        root.setAlpha(1f);
        root.setVisibility(View.VISIBLE);
    }

    public boolean isVisible() {
        return (root.getVisibility() == View.VISIBLE);
    }

    public void delayFadeout() {
        delayFadeout(CONTROLS_FADE_DELAY);
    }

    public void fadeout() {
        delayFadeout(0);
    }

    private void delayFadeout(int delay) {
        if (!isEnable) {
            return;
        }
        if (!isFadingLogicEnabled) {
            return;
        }
        // Only one fade-out is pending at a time: a new request replaces the previous one, so each
        // fadein restarts the full delay.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logger.warn("Fadeout alpha from: " + root.getAlpha() + "to 0");
                root.animate().alpha(0f).setDuration(CONTROLS_FADE_OUT_DURATION).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // INVISIBLE, not GONE, keeps the view's space in the layout; isVisible
                        // then reports false.
                        root.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }, delay); // hide the control
    }
}
