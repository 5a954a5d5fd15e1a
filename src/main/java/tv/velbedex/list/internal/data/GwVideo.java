/*
 * Mutable video record whose public fields stay 0 or null until assigned.
 */
package tv.velbedex.list.internal.data;

public class GwVideo {
    public long videoId;
    public long videoDate;
    public long totalViewerNumber;
    public String videoTitle;
    public String broadcasterName;
    public String thumbnailUrl;
    public String description;
}
