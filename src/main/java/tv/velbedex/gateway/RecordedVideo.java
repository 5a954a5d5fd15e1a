/*
 * Holds the details of one recorded video as nineteen public fields with no checks on any value,
 * the same fields as OwnRecordedVideo apart from streamId and password. Instances are built empty,
 * from all nineteen values in declaration order, or as a copy of another instance.
 */
package tv.velbedex.gateway;

import java.io.Serializable;
import java.util.List;

import quince.MoreObjects;

/**
 * Dataholder for record video info.
 */
public final class RecordedVideo implements Serializable {

	public String broadcasterName;
	public String videoDescription;
	public String liveHttpUrl;
	public String smoothStreamingUrl;
	public String thumbnailUrl;
	public String totalViewerNumber;
	public String videoDate;
	public String videoId;
	public String highlightId;
	public String videoTitle;
	public boolean isFeatured;
	public String videoFileName;
	public String channelId;
	public String channelCode;
	public String channelTitle;
	public String tinyUrl;
	public List<String> videoTags;
	public double duration;
	public boolean isPrivate;

	/**
	 * Leaves every reference field null, both booleans false and duration 0.0.
	 */
	public RecordedVideo() {
	}

	/**
	 * Delegates to the full constructor, so videoTags is shared with other rather than duplicated,
	 * and a null other throws NullPointerException.
	 */
	public RecordedVideo(RecordedVideo other) {
		this(other.broadcasterName, other.videoDescription, other.liveHttpUrl,
				other.smoothStreamingUrl, other.thumbnailUrl,
				other.totalViewerNumber, other.videoDate, other.videoId,
				other.highlightId, other.videoTitle, other.isFeatured,
				other.videoFileName, other.channelId, other.channelCode,
				other.channelTitle, other.tinyUrl, other.videoTags,
				other.duration, other.isPrivate);
	}

	/**
	 * Arguments follow the field order exactly. With so many adjacent String parameters, a swapped
	 * pair still compiles, so positions must be matched carefully.
	 */
	public RecordedVideo(String broadcasterName, String videoDescription,
			String liveHttpUrl, String smoothStreamingUrl, String thumbnailUrl,
			String totalViewerNumber, String videoDate, String videoId,
			String highlightId, String videoTitle, boolean isFeatured,
			String videoFileName, String channelId, String channelCode,
			String channelTitle, String tinyUrl, List<String> videoTags,
			double duration, boolean isPrivate) {
		super();
		this.broadcasterName = broadcasterName;
		this.videoDescription = videoDescription;
		this.liveHttpUrl = liveHttpUrl;
		this.smoothStreamingUrl = smoothStreamingUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.totalViewerNumber = totalViewerNumber;
		this.videoDate = videoDate;
		this.videoId = videoId;
		this.highlightId = highlightId;
		this.videoTitle = videoTitle;
		this.isFeatured = isFeatured;
		this.videoFileName = videoFileName;
		this.channelId = channelId;
		this.channelCode = channelCode;
		this.channelTitle = channelTitle;
		this.tinyUrl = tinyUrl;
		this.videoTags = videoTags;
		this.duration = duration;
		this.isPrivate = isPrivate;
	}

	@Override
	public final String toString() {
		// Prints every field under its own name, in declaration order.
		return MoreObjects.toStringHelper(this)
			.add("broadcasterName", broadcasterName)
			.add("videoDescription", videoDescription)
			.add("liveHttpUrl", liveHttpUrl)
			.add("smoothStreamingUrl", smoothStreamingUrl)
			.add("thumbnailUrl", thumbnailUrl)
			.add("totalViewerNumber", totalViewerNumber)
			.add("videoDate", videoDate)
			.add("videoId", videoId)
			.add("highlightId", highlightId)
			.add("videoTitle", videoTitle)
			.add("isFeatured", isFeatured)
			.add("videoFileName", videoFileName)
			.add("channelId", channelId)
			.add("channelCode", channelCode)
			.add("channelTitle", channelTitle)
			.add("tinyUrl", tinyUrl)
			.add("videoTags", videoTags)
			.add("duration", duration)
			.add("isPrivate", isPrivate)
			.toString();
	}
}
