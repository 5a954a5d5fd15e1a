/*
 * Extends the base response with one event holding its description in two string fields.
 */
package tv.velbedex.ve.remoteservice.data;

public class EventProfile extends RgwResponse {
	public static class EventDescription {
		public String eventDescription;
		public String textOnlyDescription;
	}

	public EventDescription event;
}
