/*
 * A text view that shows a stored timestamp, formatted through DateTimeUtils, and can refresh that
 * text on a timer. setDateTime redraws at once. setUpdateController starts a runnable posted on
 * the view every interval seconds; it keeps reposting itself while the controller reports updating
 * and stops when it does not. Detaching from the window drops any pending refresh.
 */
package tv.velbedex.android.chat2.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import tv.velbedex.objects.base.DateTimeUtils;

public class FriendlyDateView extends AppCompatTextView
{
	public interface UpdateController
	{
		/**
		 * Make this return true if you want this view to be updated. The update runnable will run if the controller
		 * returns true.
		 * @return true if this view should update, false to have no more updates.
		 */
		boolean isUpdating();
	}

	/**
	 * Seconds between refreshes, multiplied by 1000 when posting, so 60 gives 60000 ms; a change
	 * applies from the next post on.
	 */
	private int interval = 60; //in seconds
	private Runnable runnable;
	private long date;
	private UpdateController updateController = null;

	public FriendlyDateView(Context context)
	{
		super(context);
		date = System.currentTimeMillis();
	}

	public FriendlyDateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		date = System.currentTimeMillis();
	}

	public FriendlyDateView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		date = System.currentTimeMillis();
	}

	public void setDateTime(long time)
	{
		date = time;
		update();
	}

	public void setInterval(int intervalSec)
	{
		interval = intervalSec;
	}

	private void ensureRunnable()
	{
		if (runnable == null)
		{
			runnable = new Runnable()
			{
				@Override
				public void run()
				{
					// A null controller means keep going; the controller is read before update, so
					// one last refresh still happens when it turns false.
					boolean updating = updateController == null || updateController.isUpdating();
					update();
					if (updating)
					{
						postDelayed(runnable, interval * 1000);
					}
					else
					{
						removeCallbacks(runnable);
					}
				}
			};
		}
	}

	public void update()
	{
		setText(DateTimeUtils.displayFormattedTime(getContext(), date));
	}

	public void setUpdateController(UpdateController controller)
	{
		updateController = controller;
		ensureRunnable();
		// Removing first keeps a repeated call from starting a second chain of refreshes.
		removeCallbacks(runnable);
		// controller must not be null here, though the runnable tolerates a null one.
		if (controller.isUpdating())
		{
			postDelayed(runnable, interval*1000);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Stops the refresh chain so a detached view is not reposted.
		removeCallbacks(runnable);
	}
}
