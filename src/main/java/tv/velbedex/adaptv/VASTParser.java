/*
 * Turns a VAST XML string into a VASTParserResult with two loops over one pull parser. The first
 * loop reads the version attribute of a VAST or VideoAdServingTemplate root, throws the text of a
 * non-blank Error element, and stops at the first InLine or Wrapper start tag. The second loop
 * carries on from there, using a tag stack so that each non-blank text node is routed by its
 * enclosing tag into the result builder. Attributes from the Tracking and MediaFile start tags are
 * remembered until that element's text arrives. Any exception raised along the way is wrapped in a
 * VASTParserException.
 */
package tv.velbedex.adaptv;

import android.util.Xml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.StringReader;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;

/**
 * VAST XML parser
 */
class VASTParser {

	/* VAST version */
	private enum VASTVersion {
		Unknown, V2_0, V1_11;

		static VASTVersion fromString(String str) {
			try {
				// The dots are mapped to underscores, so "2.0" becomes V2_0 and "1.11" becomes
				// V1_11; any other string makes valueOf throw, which yields Unknown.
				return str == null ? Unknown : valueOf("V" + str.replace('.', '_'));
			} catch (IllegalArgumentException e) {
				return Unknown;
			}
		}
	}

	/* Supported VAST (sub)tags */
	private enum VASTTag {
		/**
		 * Names are matched case-sensitively against these constant names, and the indentation is
		 * only visual. An unlisted element maps to Unknown but is still pushed, so the stack depth
		 * keeps matching the XML nesting.
		 */
		Unknown,
		VAST,
		VideoAdServingTemplate,
		Ad,

		VASTAdTagURI,

		InLine,
		Impression,
			URL,
		Creatives,
			Creative,
				Linear,
					Duration,
					TrackingEvents,
						Tracking,
					VideoClicks,
						ClickThrough,
						ClickTracking,
					MediaFiles,
						MediaFile,

			Wrapper,
				AdSystem,
				AdTitle,
				Companion,
				CompanionAds,
				IFrameResource,
				Extensions,
				Extension,
				CreativeId,
			Survey,
			Video,

		Error;

		static VASTTag fromString(String str) {
			try {
				return valueOf(str);
			} catch (IllegalArgumentException e) {
				ALog.d(ALogConfig.LOG_VAST_PARSER, "Unknown tag: " + str);
				return Unknown;
			}
		}
	}

	/**
	 * Immutable holder for one MediaFile element's attributes; width and height are 0 when the
	 * attribute is missing or not numeric.
	 */
	public static class VideoAttributes {
		final int width, height;
		final String bitrate, type, delivery;

		public VideoAttributes(int width, int height, String bitrate, String type, String delivery) {
			this.width = width;
			this.height = height;
			this.bitrate = bitrate;
			this.type = type;
			this.delivery = delivery;

		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("width", width)
					.add("height", height)
					.add("bitrate", bitrate)
					.add("type", type)
					.add("delivery", delivery)
					.toString();
		}
	}

	/* Handle VAST element stack */
	private static class TagStack {
		LinkedList<VASTTag> tagStack = new LinkedList<VASTTag>();

		public void push(final VASTTag tag) {
			tagStack.addLast(tag);
		}

		public VASTTag pop() {
			return tagStack.removeLast();
		}

		/**
		 * peek(0) is the innermost open tag and peek(1) its parent; a stack shorter than diff + 1
		 * throws, and parse wraps that exception like any other.
		 */
		public VASTTag peek(final int diff) {
			return tagStack.get(tagStack.size() - 1 - diff);
		}
	}

	private VASTParser() {
		// Utilities class
	}

	/**
	 * Parses the VAST XML with a pull parser.
	 *
	 * @param feed XML feed with VAST
	 * @return parser result
	 * @throws VASTParserException
	 */
    public static VASTParserResult parse(final String feed) throws VASTParserException {

		TagStack tagStack = new TagStack();

		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(new StringReader(feed));

			int type = parser.next();

			// CHECKING VAST (and version), and <xml> parser errors, before starting any parse logic
			VASTVersion version = VASTVersion.Unknown;
			String vastVersionString;
			versionCheck:
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
					case XmlPullParser.START_TAG:
						VASTTag tag = VASTTag.fromString(parser.getName());
						tagStack.push(tag);

						if (// Using the 'VAST' as a root
								(tag == VASTTag.VAST) ||
										// Or 'VideoAdServingTemplate'
										(tag == VASTTag.VideoAdServingTemplate)) {
							vastVersionString = parser.getAttributeValue("", "version"); // version="2.0", no namespace and no prefix
							ALog.d(ALogConfig.LOG_VAST_PARSER, "VAST version: " + vastVersionString);
							version = VASTVersion.fromString(vastVersionString);
							if (version == VASTVersion.Unknown)
								ALog.w(ALogConfig.LOG_VAST_PARSER, String.format("VAST version %s is not supported!", vastVersionString));
						} else if (
							// We have '<InLine> or <Wrapper>' tags, the data parsing starts here
								(tag == VASTTag.InLine) ||
										(tag == VASTTag.Wrapper)) {
							// Leaves the InLine or Wrapper tag on the stack with the parser still
							// on its start tag; the second loop calls next() before its first
							// switch, so that start tag is not handled twice.
							break versionCheck;
						}

						break;
					case XmlPullParser.END_TAG:
						tagStack.pop();
						break;
					case XmlPullParser.TEXT:
						if (tagStack.peek(0) == VASTTag.Error) {
							// if text is only enter or space, we ignore that element
							String text = parser.getText();
							if (!Strings.isNullOrEmpty(text.trim())) {
								// The plain Exception is caught at the end of parse and wrapped,
								// so the server's Error message becomes the cause of the
								// VASTParserException.
								throw new Exception(text);
							}
						}
						break;
				}

				type = parser.next();
			}

			// An unknown version is only logged; data parsing still runs.
			if (version == VASTVersion.Unknown) {
				ALog.w(ALogConfig.LOG_VAST_PARSER, "Unknown VAST version!");
			}

			// RESTART FOR PULLING DATA
			boolean finished = false;

			type = parser.next();

			VASTParserResult.Builder vastBuilder = new VASTParserResult.Builder();
			String callbackText = null;
			VideoAttributes attrs = null;

			while (!finished && type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
					case XmlPullParser.START_TAG:
						VASTTag tag = VASTTag.fromString(parser.getName());

						ALog.d(ALogConfig.LOG_VAST_PARSER, "> " + tag.toString());
						tagStack.push(tag);

						if (tag == VASTTag.Tracking) {
							// Kept until this Tracking element's text is handled, then cleared;
							// the next Tracking start tag overwrites it in any case.
							callbackText = parser.getAttributeValue("", "event"); // no namespace and no prefix, event="start"
						}

						if (tag == VASTTag.MediaFile) {
							// The height and width values go through nullToEmpty, then tryParse,
							// then firstNonNull. For example, width="abc" gives tryParse("abc") =
							// null and so 0, and a missing height gives tryParse("") = null and so
							// 0.
							int s_h = MoreObjects.firstNonNull(Ints.tryParse(Strings.nullToEmpty(parser.getAttributeValue(null, "height"))), 0);
							int s_w = MoreObjects.firstNonNull(Ints.tryParse(Strings.nullToEmpty(parser.getAttributeValue(null, "width"))), 0);
							String s_bitrate = parser.getAttributeValue(null, "bitrate");
							String s_type = parser.getAttributeValue(null, "type");
							String s_delivery = parser.getAttributeValue(null, "delivery");

							// Replaced at each MediaFile start, so each MediaFile's text is paired
							// with its own element's attributes.
							attrs = new VideoAttributes(s_w, s_h, s_bitrate, s_type, s_delivery);
						}

						break;

					case XmlPullParser.END_TAG:
						tag = VASTTag.fromString(parser.getName());
						ALog.d(ALogConfig.LOG_VAST_PARSER, "/ " + tag.toString());
						tagStack.pop();

						if ((tag == VASTTag.VAST) || // Using the 'VAST' as a root
								(tag == VASTTag.VideoAdServingTemplate)) { // Or 'VideoAdServingTemplate'

							// Closing the root ends the loop, so anything after the root's end tag
							// is never read.
							finished = true;
							break;
						}
						break;

					case XmlPullParser.TEXT:
						String text = parser.getText();
						if (!Strings.isNullOrEmpty(text.trim())) {
							// When text sits inside a URL child, as in
							// <Impression><URL>text</URL></Impression>, the parent tag (Impression
							// here) decides where the text goes.
							VASTTag t = tagStack.peek(0);
							if (t == VASTTag.URL)
								t = tagStack.peek(1);

							switch (t) {
								case Impression:
									vastBuilder.addImpression(text);
									break;

								case Tracking:
									/* Value of VAST attribute "event" tells the type of the tracking event. */

									if ("start".equalsIgnoreCase(callbackText)) {
										vastBuilder.addStartCallback(text);
									} else if ("firstQuartile".equalsIgnoreCase(callbackText)) {
										vastBuilder.addFirstQuartileCallback(text);
									} else if ("midpoint".equalsIgnoreCase(callbackText)) {
										vastBuilder.addMidpointCallback(text);
									} else if ("thirdQuartile".equalsIgnoreCase(callbackText)) {
										vastBuilder.addThirdQuartileCallback(text);
									} else if ("complete".equalsIgnoreCase(callbackText)) {
										vastBuilder.addCompleteCallback(text);
									} else {
										ALog.w(ALogConfig.LOG_VAST_PARSER, String.format("Unexpected callbackType: %s", callbackText));
									}
									callbackText = null;
									break;

								case ClickThrough:
									vastBuilder.addClickThroughCallback(text);
									break;

								case ClickTracking:
									vastBuilder.addClickTrackingCallback(text);
									break;

								case VASTAdTagURI:
									vastBuilder.setWrappedUri(text);
									break;

								case MediaFile:
									// A MediaFile's text is added only after its start tag has set
									// attrs.
									if (attrs != null) {
										ALog.d(ALogConfig.LOG_VAST_PARSER, String.format("--MediaFile: '%s' attrs:%s", text, attrs.toString()));
										vastBuilder.addVideoData(text, attrs);
									}
									break;
								default:
									ALog.d(ALogConfig.LOG_VAST_PARSER, String.format("container: %s text: '%s'", t, text));
									break;
							}
						}
						break;
				}

				// anomalies: an end tag the parser already stands on is handled without advancing
				int currentType = parser.getEventType();
				if (currentType == XmlPullParser.END_TAG && type != currentType) {
					type = currentType;
				} else {
					type = parser.next();
				}
			}
			// Reached either when the root closes or at the end of the document, so an unclosed
			// root still produces a result.
			return vastBuilder.build();

		} catch (Exception e) {
			// Parser errors, stack underflow and the thrown Error text all leave parse through
			// this one exception type.
			throw new VASTParserException("Error occured parsing the vast xml.", e);
		}
	}
}
