/*
 * Click data of a linear ad: one click-through target plus click-tracking and custom-click URLs;
 * clickThrough is null when the ad had no VideoClicks element.
 */
package tv.velbedex.vast.data;

import java.util.Collections;
import java.util.List;

public class VideoClicks
{
	public final String clickThrough;
	public final List<String> clickTrackings;
	public final List<String> customClicks;

	public VideoClicks(String clickThrough, List<String> clickTrackings, List<String> customClicks)
	{
		this.clickThrough = clickThrough;

		this.clickTrackings = Collections.unmodifiableList(clickTrackings);
		this.customClicks = Collections.unmodifiableList(customClicks);
	}
}
