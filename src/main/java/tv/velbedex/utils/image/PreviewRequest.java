package tv.velbedex.utils.image;

import java.util.WeakHashMap;

/**
 * Holder for information about a pending request to load an image.
 */
final class PreviewRequest {
	final String url;
	final WeakHashMap<PreviewManager.Listener,Void> listeners;

	PreviewRequest(final String url, final PreviewManager.Listener listener) {
		this.url = url;
		listeners = new WeakHashMap<PreviewManager.Listener, Void>(1);
		listeners.put(listener, null);
	}

	@Override
	public final String toString() {
		return String.format("PreviewRequest [url=%s, listeners=%s]", url, listeners.size());
	}
}
