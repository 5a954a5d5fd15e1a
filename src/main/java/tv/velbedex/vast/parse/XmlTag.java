/*
 * Immutable node of the parsed XML tree with lookup helpers: optionalTag returns the first child
 * with a name or null, requiredTag demands exactly one, and tagsWithName returns all matches in
 * order. Failures raise VastParseException through error.
 */
package tv.velbedex.vast.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class XmlTag
{
	public final String name;
	public final Map<String, String> attributes;
	public final List<XmlTag> tags;
	public final String text;

	public XmlTag(String name, Map<String, String> attributes, List<XmlTag> tags, String text)
	{
		this.name = name;
		// Wrapped, not copied, so the maps and lists passed in must not be null.
		this.attributes = Collections.unmodifiableMap(attributes);
		this.tags = Collections.unmodifiableList(tags);
		this.text = text;
	}

	public int attributeAsInt(String attribute, int defaultValue) throws VastParseException
	{
		String attr = attributes.get(attribute);
		if (attr != null) {
			try {
				// width="640" gives 640; an absent attribute keeps the default; "640px" throws.
				defaultValue = Integer.parseInt(attr);
			} catch (NumberFormatException e) {
				error("Cannot parse argument as integer: %s=\"%s\"", attribute, attr);
			}
		}
		return defaultValue;
	}

	public XmlTag optionalTag(String name)
	{
		for (XmlTag tag : tags) {
			if (tag.name.equals(name)) {
				return tag;
			}
		}
		return null;
	}

	public XmlTag requiredTag(String name) throws VastParseException
	{
		List<XmlTag> tagList = tagsWithName(name);
		if (tagList.isEmpty()) {
			error("Missing tag: %s", name);
		}
		if (tagList.size() > 1) {
			error("Multiple tags with name: %s", name);
		}
		// Reached only with exactly one match, since error always throws.
		return tagList.get(0);
	}

	public List<XmlTag> tagsWithName(String name)
	{
		List<XmlTag> result = new ArrayList<>();
		for (XmlTag tag : tags) {
			if (tag.name.equals(name)) {
				result.add(tag);
			}
		}
		return result;
	}

	private void error(String message, Object... args) throws VastParseException
	{
		String msg = (args != null) ? String.format(message, args) : message;
		throw new VastParseException(msg);
	}
}
