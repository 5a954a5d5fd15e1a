/*
 * Builds an XmlTag tree from XML text with Android's pull parser. parseTag recurses: each call
 * captures the current element's name and attributes, then gathers children and text until its
 * matching end event. It returns with the parser still on that end event, which the calling loop
 * then steps past. The outermost call starts before any tag and becomes a synthetic Document node
 * that ends at END_DOCUMENT.
 */
package tv.velbedex.vast.parse;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class XmlParser
{
	public XmlTag parseXml(String xml) throws XmlPullParserException, IOException
	{
		return parseTag(createParser(xml));
	}

	private XmlPullParser createParser(String vastXml) throws XmlPullParserException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(vastXml));
		return parser;
	}

	private XmlTag parseTag(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String name;
		if (parser.getDepth() != 0) { // Depth is 0 only at document level, before any start tag.
			name = parser.getName();
		} else {
			name = "Document";
		}
		// At document level getAttributeCount returns -1, so the Document node gets an empty map.
		Map<String, String> attributes = getArguments(parser);
		List<XmlTag> tags = new ArrayList<>();

		StringBuilder textBuilder = new StringBuilder();
		parser.next();
		while (true) {
			switch (parser.getEventType()) {
				case XmlPullParser.START_DOCUMENT:
				case XmlPullParser.START_TAG:
					XmlTag tag = new XmlParser().parseTag(parser);
					tags.add(tag);
					break;
				case XmlPullParser.END_DOCUMENT:
				case XmlPullParser.END_TAG:
					// The end event is left for the caller to step past.
					String text = textBuilder.toString().trim();
					// Text around child elements is joined, so <a> x <b/> y </a> gives "x  y";
					// whitespace-only text becomes null.
					if (text.isEmpty()) {
						text = null;
					}
					return new XmlTag(name, attributes, tags, text);
				case XmlPullParser.TEXT:
					textBuilder.append(parser.getText());
					break;
			}
			parser.next();
		}
	}

	private Map<String, String> getArguments(XmlPullParser parser)
	{
		Map<String, String> result = new HashMap<>();
		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			result.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return result;
	}
}
