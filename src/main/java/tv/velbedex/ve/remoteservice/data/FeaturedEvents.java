/*
 * Extends the base response with a total count and a list of upcoming FeaturedEvent records. Each
 * record holds channel and event details as strings plus live, followed and featured flags. Its
 * ids are strings, unlike the long ids of RemoteChannel and RemoteEvent.
 */
package tv.velbedex.ve.remoteservice.data;

import java.util.List;

public class FeaturedEvents extends RgwResponse {
	public int total;
	public List<FeaturedEvent> upcoming;

	public static class FeaturedEvent {
		public String channelId;
		public String userName;
		public String channelPicture;
		public String channelPictureFeatured;
		public String channelTitle;
		public String eventId;
		public String eventTitle;
		public String eventStartPst;
		public String eventDescription;
		public String statusOfSocialStream;
		public boolean channelIsLive;
		public boolean followed;
		public boolean eventIsFeatured;
	}
}
