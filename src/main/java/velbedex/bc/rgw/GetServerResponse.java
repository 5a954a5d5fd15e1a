/*
 * Extends the base reply with serverUrl, which Gson fills from the same-named JSON key.
 */
package velbedex.bc.rgw;

public class GetServerResponse extends RgwResponse {

    public String serverUrl;
}
