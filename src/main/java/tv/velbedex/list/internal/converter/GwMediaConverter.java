/*
 * Maps a Gw media record to a DisplayedContent holding either a Video or an internal Channel,
 * chosen by its mediaType. Both paths build a thumbnail map from the single thumbnailUrl, keyed by
 * the WIDTHxHEIGHT size found in that URL, or leave it empty when no size is found. Date strings
 * are parsed with one shared static format under a lock, and unparseable dates are logged and
 * become null.
 */
package tv.velbedex.list.internal.converter;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.api.data.ChannelStatus;
import tv.velbedex.api.data.Video;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.list.internal.data.GwMedia;

/**
 * Media/display converter
 * <p/>
 * It tracks the "mediaType" field of the media.
 */
public class GwMediaConverter implements Converter<GwMedia, DisplayedContent> {

  /**
   * The whole URL must match: a WIDTHxHEIGHT run with an underscore or comma directly before and
   * after it, e.g. "img_320x180_a.jpg".
   */
  private static final String thumbnailPattern = "(.*)(_|,)(\\d+)x(\\d+)(_|,)(.*)";
  private static final Logger logger = LoggerFactory.getLogger(GwMediaConverter.class);
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Finds a WIDTHxHEIGHT run anywhere in the string, without the delimiters thumbnailPattern
   * requires.
   */
  private static final Pattern sizePattern = Pattern.compile("(\\d+)x(\\d+)");

  @Override
  public DisplayedContent convert(GwMedia media) {
    DisplayedContent content;

    // A null mediaType makes this switch throw NullPointerException. Any enum value other than
    // channel or video reaches the default and throws IllegalStateException.
    switch (media.mediaType) {
      case channel:
        content = new DisplayedContent(createChannel(media));
        break;
      case video:
        content = new DisplayedContent(createVideo(media));
        break;
      default:
        throw new IllegalStateException("Only channel and video mediaTypes are supported here");
    }

    return content;
  }

  private Video createVideo(GwMedia media) {
    Map<String, URL> thumbnail = new HashMap<String, URL>();
    String size = createThumbnailKeyForUrl(media.thumbnailUrl);
    if (size != null) {
      thumbnail.put(size, media.thumbnailUrl);
    }

    return new Video(
        media.mediaId
        , media.title
        , null
        , null
        , media.videoLength != null ? media.videoLength : 0
        , createdAtDate(media)
        , 0L
        , 0
        , thumbnail
        , null
        , null
        , null
    );
  }

  private Channel createChannel(GwMedia media) {

    Map<String, URL> thumbnail = new HashMap<String, URL>();
    String size = createThumbnailKeyForUrl(media.thumbnailUrl);
    if (size != null) {
      thumbnail.put(size, media.thumbnailUrl);
    }

    // The same thumbnail map instance fills both the picture and thumbnail slots, so a change to
    // one shows in the other. Name fragment, description, tags, stats and owner stay null or
    // absent.
    return new Channel(
        media.mediaId
        , media.title
        , null
        , createChannelStatus(media.status)
        , thumbnail
        , null
        , null
        , lastBroadcastDate(media)
        , media.tinyUrl
        , null
        , thumbnail
        , null
    );
  }

  @Nullable
  private ChannelStatus createChannelStatus(GwMedia.GwMediaChannelStatus status) {
    if (status != null) {
      switch (status) {
        case LIVE:
          return ChannelStatus.live;
        case OFFLINE:
          return ChannelStatus.offair;
      }
    }

    return null;
  }


  /**
   * Extracts the size part ("WIDTHxHEIGHT") of a thumbnail url.
   *
   * @param url starting thumbnail url.
   * @return thumbnail size key or null.
   */
  @Nullable
  String createThumbnailKeyForUrl(@Nullable URL url) {
    if (url != null) {
      String urlStr = url.toString();

      if (urlStr.matches(thumbnailPattern)) {
        Matcher matcher = sizePattern.matcher(urlStr);

        if (matcher.find()) {
          return matcher.group(0);
        }
      }
    }

    return null;
  }

  private Date createdAtDate(GwMedia media) {
    Date date = null;
    if (media.createdAt != null) {
      try {
        synchronized (dateFormat) {
          date = dateFormat.parse(media.createdAt);
        }
      } catch (ParseException e) {
        logger.warn("Can't parse date in gw input for media with id: {}.", media.mediaId);
      }
    }

    return date;
  }

  /**
   * Parses like createdAtDate but reads startedAt; the result becomes the channel's last broadcast
   * date.
   */
  private Date lastBroadcastDate(GwMedia media) {
    Date date = null;
    if (media.startedAt != null) {
      try {
        synchronized (dateFormat) {
          date = dateFormat.parse(media.startedAt);
        }
      } catch (ParseException e) {
        logger.warn("Can't parse date in gw input for media with id: {}.", media.mediaId);
      }
    }

    return date;
  }

}
