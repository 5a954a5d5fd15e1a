/*
 * Turns a Gw channel record, whose fields are mostly raw strings, into a DisplayedContent holding
 * an internal Channel. convert rejects null input, then createChannel calls one helper per derived
 * field. Each helper builds a fresh value, so nothing is shared between calls except the static
 * date format, which is locked around each parse. Unparseable dates and URLs are logged at warn
 * level and dropped, as a null or a missing map entry. The conversion does not fail, so one bad
 * field does not lose the whole channel.
 */
package tv.velbedex.list.internal.converter;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

import tv.velbedex.api.data.ChannelStats;
import tv.velbedex.api.data.ChannelStatus;
import tv.velbedex.api.data.Owner;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.list.internal.data.GwChannel;

public class GwChannelConverter implements Converter<GwChannel, DisplayedContent> {

  private static final Logger logger = LoggerFactory.getLogger(GwChannelConverter.class);

  /**
   * SimpleDateFormat keeps mutable parse state, so this single static instance is only used inside
   * synchronized blocks. It parses in the JVM's default time zone.
   */
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  @Override
  public DisplayedContent convert(GwChannel channel) {
    Preconditions.checkNotNull(channel);
    Channel channelData = createChannel(channel);

    return new DisplayedContent(channelData);
  }

  private Channel createChannel(GwChannel channel) {
    // Arguments follow the Channel constructor order: liveHttpUrl fills the nameUrlFragment slot,
    // and the null in seventh place is tags.
    return new Channel(
        channel.channelId
        , channel.channelTitle
        , channel.liveHttpUrl
        , channelStatus(channel)
        , picture(channel)
        , channel.textOnlyDescription
        , null
        , lastBroadcastDate(channel)
        , tinyUrl(channel)
        , channelStats(channel)
        , thumbnail(channel)
        , owner(channel)
    );
  }

  private ChannelStatus channelStatus(GwChannel channel) {
    // Either signal makes the channel live: status "live" or islive "1". Any other values,
    // including nulls, give offair.
    return "live".equals(channel.status) || "1".equals(channel.islive) ? ChannelStatus.live : ChannelStatus.offair;
  }

  private Date lastBroadcastDate(GwChannel channel) {
    Date date = null;
    if (channel.startDate != null) {
      try {
        synchronized (dateFormat) {
          date = dateFormat.parse(channel.startDate);
        }
      } catch (ParseException e) {
        logger.warn("Can't parse date in gw input for channel with id: {}.", channel.channelId);
      }
    }

    return date;
  }

  /**
   * Any MalformedURLException is logged and yields null, which the Channel constructor turns into
   * an absent tinyurl.
   */
  private URL tinyUrl(GwChannel channel) {
    URL tinyurl;
    try {
      tinyurl = new URL(channel.tinyUrl);
    } catch (MalformedURLException e) {
      logger.warn("Can't create url from string: {} for channel with id: {}.", channel.tinyUrl, channel.channelId);
      tinyurl = null;
    }
    return tinyurl;
  }

  private ChannelStats channelStats(GwChannel channel) {
    return new ChannelStats(
        channel.totalViewerNumber
        , channel.viewerNumber
        , channel.followerNumber
        , null
    );
  }

  /**
   * The record gives no size for this URL, so it is stored under the fixed key "0x0". A null or
   * malformed URL leaves the map empty rather than null.
   */
  private Map<String, URL> thumbnail(GwChannel channel) {
    Map<String, URL> thumbnail = new HashMap<String, URL>();
    if (channel.thumbnailUrl != null) {
      try {
        thumbnail.put("0x0", new URL(channel.thumbnailUrl));
      } catch (MalformedURLException e) {
        logger.warn("Can't create url from string: {} for channel with id: {}.", channel.thumbnailUrl, channel.channelId);
      }
    }
    return thumbnail;

  }

  private Map<String, URL> picture(GwChannel channel) {
    Map<String, URL> picture = new HashMap<String, URL>();
    if (channel.channelThumbnails != null) {
      for (GwChannel.Thumbnail thumbnail : channel.channelThumbnails) {
        // Keys take the WIDTHxHEIGHT form, e.g. width 320 and height 180 give "320x180". Locale.US
        // keeps the digits ASCII, and when two thumbnails have the same size only the later URL
        // remains.
        String dimensions = String.format(Locale.US, "%dx%d", thumbnail.width, thumbnail.height);

        try {
          picture.put(dimensions, new URL(thumbnail.url));
        } catch (MalformedURLException e) {
          logger.warn("Can't create url from string: {} for channel with id: {}.", thumbnail.url, channel.channelId);
        }
      }
    }
    return picture;

  }

  /**
   * Only the broadcaster name is known, so the owner id is fixed at 0 and the third field is null.
   */
  private Owner owner(GwChannel channel) {
    return new Owner(
        0L
        , channel.broadcasterName
        , null
    );
  }
}
