package tv.velbedex.view;

import android.view.animation.Animation;

/**
 * Animation listener with empty callbacks, for listeners that need only some of them.
 */
public abstract class AnimationAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
