/*
 * Immutable result of parsing one VAST InLine ad: ad system and title, which are null when absent,
 * plus the linear ads and impression URLs.
 */
package tv.velbedex.vast.data;

import java.util.Collections;
import java.util.List;

public class VastData
{
	public final String adSystem;
	public final String adTitle;
	public final List<LinearAd> linearAds;
	public final List<String> impressions;

	public VastData(String adSystem, String adTitle, List<LinearAd> linearAds, List<String> impressions)
	{
		this.adSystem = adSystem;
		this.adTitle = adTitle;
		// Both lists are wrapped, not copied; a null list throws NullPointerException.
		this.linearAds = Collections.unmodifiableList(linearAds);
		this.impressions = Collections.unmodifiableList(impressions);
	}
}
