/*
 * Extends the base reply with four fields that Gson fills from same-named JSON keys.
 */
package velbedex.bc.rgw;

public class MainInfoResponse extends RgwResponse {

    public String siteUrl;
    public long videoId;
    public long fileSize;
    public double duration;
}
