/*
 * Extends the base response with the list of videos that getVideosOfUser returns and a
 * numberOfAllVideo count. Each OwnVideo has a long videoId, the same type dropVideo sends, while
 * channelId and numberOfViews stay strings.
 */
package tv.velbedex.ve.remoteservice.data;

import java.util.List;

public class OwnVideos extends RgwResponse {
	public static class OwnVideo {
		public String thumbnailUrl;
		public String title;
		public String description;
		public String password;
		public String recordedAt;
		public String numberOfViews;
		public long videoId;
		public String channelId;
		public String channelTitle;
		public String streamId;
		public String fileName;
		public String liveHttpUrl;
		public boolean isPrivate;
		public boolean isFeatured;
		public String tinyUrl;
		public List<String> tags;
	}

	public List<OwnVideo> videos;
	public int numberOfAllVideo;
}
