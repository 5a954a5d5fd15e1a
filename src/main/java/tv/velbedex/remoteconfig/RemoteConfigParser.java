package tv.velbedex.remoteconfig;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the remote config XML:
 * <pre>
 * &lt;remoteconfig&gt;
 *   &lt;feature name="adaptvpreroll" enabled="true" device="phone" minVersion="1" maxVersion="9" appType="1" appFlavor="1"&gt;
 *     &lt;param name="zid" value="..."/&gt;
 *   &lt;/feature&gt;
 * &lt;/remoteconfig&gt;
 * </pre>
 * device ("phone" or "tablet"), minVersion, maxVersion, appType and appFlavor are optional; a
 * feature that names one of them is kept only when this app matches it.
 */
public class RemoteConfigParser {
	private static final Logger logger = LoggerFactory.getLogger(RemoteConfigParser.class);

	private final boolean isTablet;
	private final int version;
	private final int type;
	private final int flavor;

	public RemoteConfigParser(boolean isTablet, int version, int type, int flavor) {
		this.isTablet = isTablet;
		this.version = version;
		this.type = type;
		this.flavor = flavor;
	}

	/**
	 * @return the features that apply to this app, or null if the data is not valid config XML
	 */
	public ArrayList<RCFeature> parse(byte[] xmlData) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xmlData)).getDocumentElement();
			ArrayList<RCFeature> features = new ArrayList<RCFeature>();
			NodeList featureNodes = root.getElementsByTagName("feature");
			for (int i = 0; i < featureNodes.getLength(); ++i) {
				Element f = (Element) featureNodes.item(i);
				if (!applies(f)) {
					continue;
				}
				RCFeature feature = new RCFeature(f.getAttribute("name"), "true".equalsIgnoreCase(f.getAttribute("enabled")));
				NodeList params = f.getElementsByTagName("param");
				for (int j = 0; j < params.getLength(); ++j) {
					Element p = (Element) params.item(j);
					feature.addParameter(p.getAttribute("name"), p.getAttribute("value"));
				}
				features.add(feature);
			}
			return features;
		} catch (Exception e) {
			logger.error("parsing remote config failed", e);
			return null;
		}
	}

	private boolean applies(Element f) {
		String device = f.getAttribute("device");
		if (device.length() > 0 && !device.equals(isTablet ? "tablet" : "phone")) {
			return false;
		}
		return atLeast(f, "minVersion", version) && atMost(f, "maxVersion", version)
				&& equal(f, "appType", type) && equal(f, "appFlavor", flavor);
	}

	private static boolean atLeast(Element f, String attr, int value) {
		String s = f.getAttribute(attr);
		return s.length() == 0 || value >= Integer.parseInt(s);
	}

	private static boolean atMost(Element f, String attr, int value) {
		String s = f.getAttribute(attr);
		return s.length() == 0 || value <= Integer.parseInt(s);
	}

	private static boolean equal(Element f, String attr, int value) {
		String s = f.getAttribute(attr);
		return s.length() == 0 || value == Integer.parseInt(s);
	}

	public static void dump(List<RCFeature> features) {
		if (features == null) {
			logger.debug("no features");
			return;
		}
		for (RCFeature f : features) {
			logger.debug(f.dump());
		}
	}
}
