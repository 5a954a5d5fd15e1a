/*
 * A FrameLayout that shows the go_premium layout only when AppConfig reports ads enabled, and may
 * hide itself after a timeout. init reads the timeout and an out-animation from styled attributes.
 * When the window becomes visible, a timer starts the animation, and the animation's end hides the
 * button. The static initedOnce flag is shared by all instances. Once shouldHide is set, each
 * later window visibility change keeps the button GONE.
 */
package tv.velbedex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import javax.inject.Inject;

import tv.velbedex.kombajn.core.R;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.configurations.AppConfig;

public final class GoPremiumButton extends FrameLayout
{
	private static boolean initedOnce;
	private boolean shouldHide;
	private Animation autoHideAnimation;
	private Runnable autoHide;
	private int autoHideTimeoutMillis;
	
	@Inject AppConfig appConfig;

	public GoPremiumButton(Context context)
	{
		super(context);
		init(context, null);
	}

	public GoPremiumButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public GoPremiumButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		// appConfig is null until injection, so this call must come before the check below.
		DI.inject(this);

		if (!appConfig.adsEnabled())
		{
			shouldHide = true;
		}
		else
		{
			View.inflate(context, R.layout.go_premium, this);

			TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.GoPremiumButton);
			// A timeout of 0 or less, which is also the default, disables auto-hide.
			autoHideTimeoutMillis = styledAttributes.getInt(1, 0);

			if (autoHideEnabled())
			{
				// Only the first button created gets the animated auto-hide; later ones hide at once
				if (!initedOnce)
				{
					int autoHideOutAnimationId = styledAttributes.getResourceId(0, 0);
					// Without an animation resource, autoHideAnimation stays null, so
					// startAutoHideTimer posts nothing and the button stays visible.
					if (autoHideOutAnimationId != 0)
					{
						autoHideAnimation = AnimationUtils.loadAnimation(context, autoHideOutAnimationId);
						autoHideAnimation.setAnimationListener(new AnimationAdapter()
							{
								@Override public void onAnimationEnd(Animation animation)
								{
									hide();
								}
							});
					}
				}
				else
				{
					hide();
				}
			}
			styledAttributes.recycle();
		}

		initedOnce = true;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		if (shouldHide)
		{
			hide();
		}
		else
		{
			if (autoHideEnabled())
			{
				switch (visibility)
				{
					case VISIBLE:
					{
						startAutoHideTimer();
					}break;

					case GONE:
					case INVISIBLE:
					{
						// After the window is hidden once, the button hides when it returns rather
						// than restarting the timer.
						shouldHide = true;
					}break;

					default:
				}
			}
		}

		super.onWindowVisibilityChanged(visibility);
	}

	private boolean autoHideEnabled()
	{
		return autoHideTimeoutMillis > 0;
	}

	private void hide()
	{
		shouldHide = true;
		// Cancels a pending timer so it cannot start the animation on a view that is already gone.
		if (autoHide != null)
		{
			removeCallbacks(autoHide);
			autoHide = null;
		}
		setVisibility(GONE);
	}

	private void startAutoHideTimer()
	{
		if (autoHideAnimation != null)
		{
			autoHide = new Runnable()
				{
					@Override public void run()
					{
						startAnimation(autoHideAnimation);
					}
				};
			postDelayed(autoHide, autoHideTimeoutMillis);
		}
	}
}
