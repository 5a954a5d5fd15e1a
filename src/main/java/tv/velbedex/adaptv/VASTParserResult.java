/*
 * Collects what a VAST ad response yields: playable video URLs with their attributes, impression
 * URLs, quartile, complete and click callback URLs, and an optional wrapped URI. A parser fills
 * the nested Builder through its add methods, each of which turns a string into a URL and may
 * throw, and then calls build. build hands the builder's own lists to the result without copying
 * them, so the result and the builder share them. update merges a later result into an earlier one
 * by appending to every list and overwriting wrappedUri.
 */
package tv.velbedex.adaptv;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

final class VASTParserResult {

	static final class Builder {
		final List<VideoInfo> videoList = new ArrayList<VideoInfo>();
		final List<URL> impressions = new ArrayList<URL>();
		
		// tracking events
		final List<URL> startCallbacks = new ArrayList<URL>();
		final List<URL> firstQuartileCallbacks = new ArrayList<URL>();
		final List<URL> midpointCallbacks = new ArrayList<URL>();
		final List<URL> thirdQuartileCallbacks = new ArrayList<URL>();
		final List<URL> completeCallbacks = new ArrayList<URL>();
		final List<URL> videoClickCallbacks = new ArrayList<URL>();

		// custom tracking events
		final List<URL> videoClickTrackingCallbacks = new ArrayList<URL>();
		
		/**
		 * Stays null unless setWrappedUri is called, and build passes it on as it is.
		 */
		String wrappedUri;
	
		private URL encodeUrl(String urlStr) throws URISyntaxException, MalformedURLException {
			URL url = new URL(urlStr);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			return uri.toURL();
		}

		/**
		 * new URL accepts some strings that are not valid URIs, such as a path with a space. toURI
		 * is tried only to detect that case, and only then is the string re-encoded. A string with
		 * no known protocol throws MalformedURLException first. A URISyntaxException from
		 * encodeUrl reaches the caller, and in both cases videoList is left unchanged.
		 */
		void addVideoData(String videoUrl, VASTParser.VideoAttributes attributes) throws MalformedURLException, URISyntaxException {
			URL retUrl = new URL(videoUrl);
			try {
				retUrl.toURI();
			} catch (URISyntaxException e) {
				retUrl = encodeUrl(videoUrl);
			}
			videoList.add(new VideoInfo(retUrl, attributes));
		}
		
		/**
		 * Each add method parses its string with new URL and appends the result, keeping
		 * duplicates. A malformed string throws MalformedURLException and leaves the list as it
		 * was.
		 */
		void addImpression(String url) throws MalformedURLException {
			impressions.add(new URL(url));
		}

		void addStartCallback(String url) throws MalformedURLException {
			startCallbacks.add(new URL(url));
		}
		
		void addFirstQuartileCallback(String url) throws MalformedURLException {
			firstQuartileCallbacks.add(new URL(url));
		}
		
		void addMidpointCallback(String url) throws MalformedURLException {
			midpointCallbacks.add(new URL(url));
		}
		
		void addThirdQuartileCallback(String url) throws MalformedURLException {
			thirdQuartileCallbacks.add(new URL(url));
		}

		void addCompleteCallback(String url) throws MalformedURLException {
			completeCallbacks.add(new URL(url));
		}
		
		void addClickThroughCallback(String url) throws MalformedURLException {
			videoClickCallbacks.add(new URL(url));
		}

		void addClickTrackingCallback(String url) throws MalformedURLException {
			videoClickTrackingCallbacks.add(new URL(url));
		}
		
		void setWrappedUri(String uri) {
			wrappedUri = uri;
		}
		
		/**
		 * The lists go into the result by reference, so add calls made on this builder after build
		 * still change the built result.
		 */
		VASTParserResult build() {
			return new VASTParserResult(videoList, wrappedUri, impressions, startCallbacks, firstQuartileCallbacks, midpointCallbacks, 
					thirdQuartileCallbacks, completeCallbacks, videoClickCallbacks, videoClickTrackingCallbacks);
		}
	}
	
	final static class VideoInfo {
		final URL videoUrl;
		final VASTParser.VideoAttributes attrs;
		
		public VideoInfo(URL videoUrl, VASTParser.VideoAttributes attrs) {
			this.videoUrl = videoUrl;
			this.attrs = attrs;
		}
		
		@Override
		public String toString() {
		    return MoreObjects.toStringHelper(this).add("url", videoUrl).add("attrs", attrs).toString();
		}
	}	
	
	private VASTParserResult(final List<VideoInfo> videos, final String wrappedUri, List<URL> impressions, List<URL> startCallbacks, List<URL> firstQuartileCallbacks, List<URL> midpointCallbacks,
			List<URL> thirdQuartileCallbacks, List<URL> completeCallbacks, List<URL> videoClickCallbacks, List<URL> videoClickTrackingCallbacks) {
		this.videos = videos;
		this.wrappedUri = wrappedUri;
		this.impressions = impressions;
		this.startCallbacks = startCallbacks;
		this.firstQuartileCallbacks = firstQuartileCallbacks;
		this.midpointCallbacks = midpointCallbacks;
		this.thirdQuartileCallbacks = thirdQuartileCallbacks;
		this.completeCallbacks = completeCallbacks;
		this.videoClickCallbacks = videoClickCallbacks;
		this.videoClickTrackingCallbacks = videoClickTrackingCallbacks;
	}

	// video display

	final List<VideoInfo> videos;
	String wrappedUri;

	// tracking events
	final List<URL> impressions;
	final List<URL> startCallbacks;
	final List<URL> firstQuartileCallbacks;
	final List<URL> midpointCallbacks;
	final List<URL> thirdQuartileCallbacks;
	final List<URL> completeCallbacks;
	final List<URL> videoClickCallbacks;
	
	// custom tracking events
	final List<URL> videoClickTrackingCallbacks;

	/**
	 * Entries from newResult go after the existing ones, so list order follows the order in which
	 * results are merged. wrappedUri is replaced even when newResult holds null. newResult keeps
	 * its lists, which it still shares with its own builder.
	 */
	void update(VASTParserResult newResult) {
		videos.addAll(newResult.videos);

		wrappedUri = newResult.wrappedUri;

		impressions.addAll(newResult.impressions);
		startCallbacks.addAll(newResult.startCallbacks);
		firstQuartileCallbacks.addAll(newResult.firstQuartileCallbacks);
		midpointCallbacks.addAll(newResult.midpointCallbacks);
		thirdQuartileCallbacks.addAll(newResult.thirdQuartileCallbacks);
		completeCallbacks.addAll(newResult.completeCallbacks);
		videoClickCallbacks.addAll(newResult.videoClickCallbacks);
		videoClickTrackingCallbacks.addAll(newResult.videoClickTrackingCallbacks);
	}

	/**
	 * Prints the videos in full but gives only a count for each callback list.
	 */
	@Override
	public String toString() {
	    return MoreObjects.toStringHelper(this)
	    		.add("videos", Joiner.on(", ").join(videos))
	    		.add("wrappedUri", wrappedUri)
	    		.add("impressions", impressions.size())
	    		.add("startCallbacks", startCallbacks.size())
	    		.add("firstQuartileCallbacks", firstQuartileCallbacks.size())
	    		.add("midpointCallbacks", midpointCallbacks.size())
	    		.add("thirdQuartileCallbacks", thirdQuartileCallbacks.size())
	    		.add("completeCallbacks", completeCallbacks.size())
	    		.add("videoClickCallbacks", videoClickCallbacks.size())
	    		.add("videoClickTrackingCallbacks", videoClickTrackingCallbacks.size())
	    		.toString();
	}
}
