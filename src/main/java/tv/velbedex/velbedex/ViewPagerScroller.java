package tv.velbedex.velbedex;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller that runs every scroll for one set duration, whatever duration the pager asks for.
 */
public class ViewPagerScroller extends Scroller {

	private int durationMillies = 250;

	public ViewPagerScroller(Context context) {
		super(context);
	}

	public void setDurationMillies(int durationMillies) {
		this.durationMillies = durationMillies;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, durationMillies);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, durationMillies);
	}
}
