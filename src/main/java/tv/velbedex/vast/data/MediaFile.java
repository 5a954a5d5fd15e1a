/*
 * Value object for one media file candidate; width, height and bitrate are 0 when the parsed
 * attribute was absent, and type and delivery are then null.
 */
package tv.velbedex.vast.data;

public class MediaFile
{
	public final String url;
	public final int width;
	public final int height;
	public final int bitrate;
	public final String type;
	public final String delivery;

	public MediaFile(String url, int width, int height, int bitrate, String type, String delivery)
	{
		this.url = url;
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
		this.type = type;
		this.delivery = delivery;
	}
}
