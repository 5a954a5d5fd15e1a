/*
 * Extends the base response with the created channel, whose id is kept as a string.
 */
package tv.velbedex.ve.remoteservice.data;

public class CreateChannelResponse extends RgwResponse {
	public static class CreatedChannel {
		public String channelId;
	}

	public CreatedChannel channel;
}
