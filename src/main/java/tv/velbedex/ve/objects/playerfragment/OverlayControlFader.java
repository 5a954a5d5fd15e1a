/*
 * Fades an overlay view in and out on a timer. Each fade-in schedules a fade-out after a delay,
 * and a Handler runs that fade-out. Two flags gate the timer: hideAndDisable turns off everything,
 * while disableFadingLogic only stops the automatic fading. setRoot must be called before any
 * other method, since they all use root.
 */
package tv.velbedex.ve.objects.playerfragment;

import android.animation.Animator;
import android.os.Handler;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayControlFader {    
    /**
     * The delay before the controls fade out and the two fade durations, all in milliseconds.
     */
    public static final int CONTROLS_FADE_DELAY = 3000;
    public static final int CONTROLS_FADE_IN_DURATION = 300;
    public static final int CONTROLS_FADE_OUT_DURATION = 800;
    static final Logger logger = LoggerFactory.getLogger(OverlayControlFader.class);
                
    View root;

    /**
     * Created on the constructing thread, so scheduled fade-outs run on that thread's Looper.
     */
    private Handler handler = new Handler();
    /**
     * Fade-in and fade-out act only when both flags are true. isEnable is cleared only by
     * hideAndDisable.
     */
    private boolean isFadingLogicEnabled = true;
    private boolean isEnable = true;
    
    public void setRoot(View v) {
        root = v;
    }
    
    public void fadein() {
        fadein(CONTROLS_FADE_IN_DURATION);
    }
	   
    private void fadein(int duration) {
    	if(isEnable && isFadingLogicEnabled) {
	    	logger.debug("fadein alpha from: " + root.getAlpha() + "to 1");
	    	// Clearing the listener drops any fade-out listener on the animator, so that listener
	    	// can't set the view INVISIBLE after this fade-in.
	    	root.animate().alpha(1.0f).setDuration(duration).setListener(null);
	    	root.setVisibility(View.VISIBLE);
    		delayFadeout();
    	}
	}
    
	public void disableFadingLogic() {
		isFadingLogicEnabled = false;
		// Removes every pending fade-out posted to this handler.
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
		// Cancels any running fade after removing its listener, so the cancel can't leave the view
		// hidden; the controls are then shown fully opaque.
		root.animate().setListener(null).cancel();
		root.setAlpha(1f);
		root.setVisibility(View.VISIBLE);
	}
	
	public boolean isVisible() {
		return root.getVisibility() == View.VISIBLE;
	}
    
    public void delayFadeout() {
        delayFadeout(CONTROLS_FADE_DELAY);
    }
    
    public void fadeout() {
    	// Even a zero delay goes through the handler, so the fade starts on a later pass of the
    	// message loop.
    	delayFadeout(0);    	
    }
    
    private void delayFadeout(int delay) {
    	if(isEnable && isFadingLogicEnabled) {
	    	// Only one fade-out is pending at a time, and each call restarts the timer. For
	    	// example, calls at 0 ms and 2000 ms give a fade starting at 5000 ms.
	    	handler.removeCallbacksAndMessages(null);
	    	handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
			    	logger.debug("Fadeout alpha from: " + root.getAlpha() + "to 0");
			        root.animate().alpha(0.0f).setDuration(CONTROLS_FADE_OUT_DURATION).setListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							// Once the view is fully transparent it is made INVISIBLE, which keeps
							// its layout space.
							root.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
				}
			}, delay);
    	}
    }
}
