/*
 * Immutable holder for one parsed linear creative: its raw duration text, ad parameters, media
 * files, tracking events and click data.
 */
package tv.velbedex.vast.data;

import java.util.Collections;
import java.util.List;

public class LinearAd
{
	public final String duration;
	public final String parameters;
	public final List<MediaFile> files;
	public final TrackingEvents tracking;
	public final VideoClicks videoClicks;

	public LinearAd(String duration, String parameters, List<MediaFile> files, TrackingEvents tracking,
	                VideoClicks videoClicks)
	{
		this.duration = duration;
		this.parameters = parameters;
		// The list is wrapped rather than copied, so it must be non-null, and later changes made
		// by the caller show through.
		this.files = Collections.unmodifiableList(files);
		this.tracking = tracking;
		this.videoClicks = videoClicks;
	}
}
