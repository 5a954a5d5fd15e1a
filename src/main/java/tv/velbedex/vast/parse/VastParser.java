/*
 * Turns VAST XML text into a VastData tree. The text is first built into a generic XmlTag tree and
 * then walked from the root. Exactly one VAST element and one Ad element are required, and only an
 * InLine ad is mapped, into ad system, title, impression URLs and every Linear creative.
 * Structural problems, bad integer attributes and XML syntax errors all surface as
 * VastParseException, so callers handle a single exception type.
 */
package tv.velbedex.vast.parse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import tv.velbedex.vast.data.LinearAd;
import tv.velbedex.vast.data.MediaFile;
import tv.velbedex.vast.data.TrackingEvents;
import tv.velbedex.vast.data.VastData;
import tv.velbedex.vast.data.VideoClicks;

public class VastParser
{
	public VastData parse(String vastXml) throws VastParseException
	{
		XmlTag vast = parseXml(vastXml).requiredTag("VAST");
		XmlTag ad = vast.requiredTag("Ad");
		// optionalTag takes the first match, so when both InLine and Wrapper are present InLine
		// wins and Wrapper is ignored.
		XmlTag inline = ad.optionalTag("InLine");
		XmlTag wrapper = ad.optionalTag("Wrapper");

		if (inline != null) {
			return parseInLineTag(inline);
		} else if (wrapper != null) {
			throw new VastParseException("Wrapper element is not supported.");
		} else {
			throw new VastParseException("Missing InLine or Wrapper element.");
		}
	}

	private XmlTag parseXml(String vastXml) throws VastParseException
	{
		try {
			return new XmlParser().parseXml(vastXml);
		} catch (XmlPullParserException | IOException e) {
			throw new VastParseException(e);
		}
	}

	private VastData parseInLineTag(XmlTag inline) throws VastParseException
	{
		String adSystem = parseAdSystem(inline);
		String adTitle = parseAdTitle(inline);
		List<String> impressions = parseImpressionUrls(inline);
		List<LinearAd> linearAds = parseLinearAds(inline);
		return new VastData(adSystem, adTitle, linearAds, impressions);
	}

	private String parseAdSystem(XmlTag element)
	{
		XmlTag tag = element.optionalTag("AdSystem");
		return (tag != null) ? tag.text : null;
	}

	private String parseAdTitle(XmlTag element)
	{
		XmlTag tag = element.optionalTag("AdTitle");
		return (tag != null) ? tag.text : null;
	}

	private List<String> parseImpressionUrls(XmlTag element) throws VastParseException
	{
		List<String> impressions = new ArrayList<>();
		// Impression elements with missing or blank text are dropped; each remaining one is
		// trimmed and kept in document order.
		for (XmlTag impression : element.tagsWithName("Impression")) {
			if (impression.text != null) {
				String text = impression.text.trim();
				if (!text.isEmpty()) {
					impressions.add(text);
				}
			}
		}
		return impressions;
	}

	private List<LinearAd> parseLinearAds(XmlTag element) throws VastParseException
	{
		List<LinearAd> linearAds = new ArrayList<>();
		XmlTag creatives = element.optionalTag("Creatives");
		if (creatives != null) {
			// Linear elements from all Creative elements are flattened into one list in document
			// order; a missing Creatives element gives an empty list.
			for (XmlTag creative : creatives.tagsWithName("Creative")) {
				for (XmlTag linear : creative.tagsWithName("Linear")) {
					linearAds.add(parseLinearAd(linear));
				}
			}
		}
		return linearAds;
	}

	private LinearAd parseLinearAd(XmlTag element) throws VastParseException
	{
		XmlTag tag;
		// Duration and AdParameters stay raw strings, null when absent; the duration is never
		// converted to a time value.
		tag = element.optionalTag("Duration");
		String duration = (tag != null) ? tag.text : null;
		tag = element.optionalTag("AdParameters");
		String parameters = (tag != null) ? tag.text : null;
		// Exactly one MediaFiles element is required; a missing or duplicated one fails the whole
		// parse.
		List<MediaFile> files = parseMediaFiles(element.requiredTag("MediaFiles"));
		// Defaults to an empty set, so getTrackingUrls still works when there is no TrackingEvents
		// element.
		TrackingEvents tracking = new TrackingEvents.Builder().build();
		tag = element.optionalTag("TrackingEvents");
		if (tag != null) {
			tracking = parseTrackingEvents(tag);
		}
		VideoClicks videoClicks;
		tag = element.optionalTag("VideoClicks");
		if (tag != null) {
			videoClicks = parseVideoClicks(tag);
		} else {
			// Fallback with a null click-through and empty lists, so clickTrackings can still be
			// iterated.
			videoClicks = new VideoClicks(null, new ArrayList<String>(), new ArrayList<String>());
		}
		return new LinearAd(duration, parameters, files, tracking, videoClicks);
	}

	private List<MediaFile> parseMediaFiles(XmlTag element) throws VastParseException
	{
		List<MediaFile> files = new ArrayList<>();
		for (XmlTag mediaFile : element.tagsWithName("MediaFile")) {
			String fileUrl = mediaFile.text;
			// An absent dimension or bitrate attribute gives 0; a non-numeric value such as
			// width="640px" throws VastParseException.
			int width = mediaFile.attributeAsInt("width", 0);
			int height = mediaFile.attributeAsInt("height", 0);
			int bitrate = mediaFile.attributeAsInt("bitrate", 0);
			String type = mediaFile.attributes.get("type");
			String protocol = mediaFile.attributes.get("delivery");
			MediaFile mf = new MediaFile(fileUrl, width, height, bitrate, type, protocol);
			files.add(mf);
		}
		return files;
	}

	private TrackingEvents parseTrackingEvents(XmlTag element) throws VastParseException
	{
		TrackingEvents.Builder trackingBuilder = new TrackingEvents.Builder();
		for (XmlTag tracking : element.tagsWithName("Tracking")) {
			// A Tracking element without an event attribute is stored with a null event and so is
			// never matched.
			String event = tracking.attributes.get("event");
			String url = tracking.text;
			trackingBuilder.add(event, url);
		}
		return trackingBuilder.build();
	}

	private VideoClicks parseVideoClicks(XmlTag element) throws VastParseException
	{
		// Once VideoClicks exists, exactly one ClickThrough is required; its text is null when
		// empty.
		String clickThrough = element.requiredTag("ClickThrough").text;

		List<String> clickTrackings = new ArrayList<>();
		for (XmlTag tracking : element.tagsWithName("ClickTracking")) {
			clickTrackings.add(tracking.text);
		}

		List<String> customClicks = new ArrayList<>();
		for (XmlTag custom : element.tagsWithName("CustomClick")) {
			customClicks.add(custom.text);
		}

		return new VideoClicks(clickThrough, clickTrackings, customClicks);
	}
}
