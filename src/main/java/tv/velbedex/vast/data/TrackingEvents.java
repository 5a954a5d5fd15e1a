/*
 * Collects event-name and URL pairs through Builder and answers, for each event name, the URLs to
 * ping in document order.
 */
package tv.velbedex.vast.data;

import java.util.ArrayList;
import java.util.List;

public class TrackingEvents
{
	private final List<TrackingEvent> events;

	private TrackingEvents(List<TrackingEvent> events) { this.events = events; }

	/**
	 * Returns a fresh list on each call; matching is exact and case-sensitive, entries with a null
	 * event never match, and an unknown event yields an empty list.
	 */
	public List<String> getTrackingUrls(String event)
	{
		List<String> urls = new ArrayList<>();
		for (TrackingEvent trackingEvent : events) {
			if (trackingEvent.event != null && trackingEvent.event.equals(event)) {
				urls.add(trackingEvent.url);
			}
		}
		return urls;
	}

	static class TrackingEvent
	{
		public final String event;
		public final String url;

		public TrackingEvent(String event, String url)
		{
			this.event = event;
			this.url = url;
		}
	}

	public static class Builder
	{
		List<TrackingEvent> events = new ArrayList<>();

		public void add(String event, String url)
		{
			TrackingEvent trackingEvent = new TrackingEvent(event, url);
			events.add(trackingEvent);
		}

		public TrackingEvents build()
		{
			// The builder's own list is handed over, so later add calls on this builder also
			// appear in the built object.
			return new TrackingEvents(events);
		}
	}
}
