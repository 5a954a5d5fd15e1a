/*
 * Mutable, serializable holder of raw Gw channel fields, read directly by GwChannelConverter;
 * dates, URLs and live flags stay strings until converted there.
 */
package tv.velbedex.list.internal.data;

import java.io.Serializable;
import java.util.List;

public class GwChannel implements Serializable {

  public String broadcasterName;
  public String tinyUrl;
  public String startDate;
  public String channelTitle;
  public long channelId;
  public String liveHttpUrl;
  public String status;
  public String islive;
  public String textOnlyDescription;
  public long totalViewerNumber;
  public long viewerNumber;
  public String thumbnailUrl;
  public long followerNumber;
  public List<Thumbnail> channelThumbnails;

  /**
   * One sized image; GwChannelConverter keys its URL by width and height.
   */
  public static class Thumbnail implements Serializable {
    public String url;
    public int width;
    public int height;
  }
}
