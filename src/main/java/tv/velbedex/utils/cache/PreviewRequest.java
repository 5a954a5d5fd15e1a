/*
 * Groups the weakly held listeners waiting on one thumbnail URL; PreviewManager creates it with
 * the first caller and adds later callers.
 */
package tv.velbedex.utils.cache;

import java.util.WeakHashMap;

final class PreviewRequest {
	final String url;
	final WeakHashMap<PreviewManager.PreviewListener, Void> listeners;
	
	PreviewRequest(String url, PreviewManager.PreviewListener listener) {
		this.url = url;
		
		this.listeners = new WeakHashMap<PreviewManager.PreviewListener, Void>(1);
		this.listeners.put(listener, null);
	}
	
	@Override
	public String toString() {
		return String.format("PreviewRequest [url=%s, listeners=%s]", url, listeners.size());
	}
	

}
