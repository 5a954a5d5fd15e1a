/*
 * Keeps one SocialStream per stream key, in a singleton. forSession creates a feed on its first
 * request for a key and returns that same feed afterwards. delete drops the feed and disconnects
 * it, and does nothing for an unknown key.
 */
package tv.velbedex.socialstream;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point for {@link SocialStream}.
 */

@Singleton
public class SocialStreamProvider {
	// state of social stream feeds
	private final Map<String, SocialStream> map = new HashMap<>();

	@Inject
	public SocialStreamProvider() {
	}

	public SocialStream forSession(String stream) {
		SocialStream feed = map.get(stream);
		if (feed == null) {
			feed = new SocialStream(stream);
			map.put(stream, feed);
		}

		return feed;
	}

	public void delete(String stream) {
		SocialStream feed = map.remove(stream);
		if (feed != null) {
			feed.disconnect();
		}
	}

}
