/*
 * Extends the base response with a single serverUrl string.
 */
package tv.velbedex.ve.remoteservice.data;

public class GetServerResponse extends RgwResponse {
	public String serverUrl;

}
