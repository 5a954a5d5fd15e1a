/*
 * Wraps a Gw video record as a DisplayedContent holding a Video, after rejecting null input.
 * createVideo builds the Video directly and is public, so callers can skip the wrapping. It fills
 * fields the record lacks with null or zero and takes the owner name from broadcasterName.
 */
package tv.velbedex.list.internal.converter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

import tv.velbedex.api.data.Owner;
import tv.velbedex.api.data.Video;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.internal.data.GwVideo;

public class GwVideoConverter implements Converter<GwVideo,DisplayedContent> {

  private static final Logger logger = LoggerFactory.getLogger(GwVideoConverter.class);

  @Override
  public DisplayedContent convert(GwVideo video) {
    Preconditions.checkNotNull(video);
    Video videoData = createVideo(video);

    return new DisplayedContent(videoData);
  }

  public Video createVideo(GwVideo video) {
    // videoDate is scaled by 1000 into milliseconds. The fifth slot, which GwMediaConverter fills
    // from videoLength, is fixed at 0 here, and totalViewerNumber fills the eighth.
    return new Video(
        video.videoId
        , video.videoTitle
        , video.description
        , null
        , 0
        , new Date(video.videoDate * 1000L)
        , 0L
        , video.totalViewerNumber
        , thumbnail(video)
        , null
        , null
        , owner(video)
    );
  }

  private Map<String, URL> thumbnail(GwVideo video) {
    Map<String, URL> thumbnail = new HashMap<String, URL>();
    if (video.thumbnailUrl != null) {
      try {
        // No size is known for this URL, so it goes under the fixed key "0x0". A null or malformed
        // URL leaves the map empty.
        thumbnail.put("0x0", new URL(video.thumbnailUrl));
      } catch (MalformedURLException e) {
        logger.warn("Can't create url from string: {} for video with id: {}.", video.thumbnailUrl, video.videoId);
      }
    }

    return thumbnail;

  }

  private Owner owner(GwVideo video) {
    return new Owner(0, video.broadcasterName, null);
  }
}
