/*
 * Hands a VAST address to a listener asynchronously, or reports why getting it failed.
 */
package tv.velbedex.vast;

public interface VastUrlProvider
{
	void getUrl(VastUrlListener listener);
	interface VastUrlListener
	{
		void onVastUrlReady(String url);
		void onVastUrlError(Exception cause);
	}
}
