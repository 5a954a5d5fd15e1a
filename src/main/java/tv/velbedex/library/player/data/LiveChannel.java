/*
 * Live-stream variant of a channel that adds viewer and follower counts, online state, the raw
 * start-date string and codec details. ChannelUtils converts the start-date text into the base
 * class's numeric date, and the raw string is kept as well. The stream id is the channel id
 * itself.
 */
package tv.velbedex.library.player.data;

import tv.velbedex.library.player.impl.ChannelUtils;

/**
 * Contains all the information needed to display a live channel.
 * 
 */
public class LiveChannel extends Channel {

  private final int viewerNumber;
  private final int followerNumber;
  private final boolean channelIsOnline;
  /**
   * Raw start date as received; getDate returns the converted numeric form.
   */
  private final String startDate;
  private final VideoCodecInfo videoCodecInfo;

  public LiveChannel(Long chid, String channelTitle,
                     String title, String userName,
                     String thumbnailUrl, boolean isFeatured,
                     boolean isFollowed, boolean is3D,
                     int viewerNumber, int followerNumber,
                     String description, String startDate,
                     boolean isOnline, boolean statusOfChat,
                     boolean statusOfSocialStream, VideoCodecInfo videoCodecInfo) {
    // Reorders userName and channelTitle to fit the base constructor, and passes up the date
    // parsed from startDate.
    super(ChannelType.LIVE, chid, userName, channelTitle, title, description, thumbnailUrl, 
            ChannelUtils
                .rgwDateToLong(startDate), isFeatured, isFollowed, is3D, statusOfChat, 
            statusOfSocialStream);
    this.startDate = startDate;
    this.videoCodecInfo = videoCodecInfo;
    this.viewerNumber = viewerNumber;
    this.followerNumber = followerNumber;
    this.channelIsOnline = isOnline;
  }

  /**
   * Placeholder keyed only by id: empty start date; online, chat and social stream set to true;
   * every other field null, false or zero.
   */
  public LiveChannel(long id) {
    this (Long.valueOf(id), null, null, null, null, false, 
          false, false, 0, 0, null, "", true, true, true,
          null);
  }

  public String getStartDate() {
    return startDate;
  }
  
  public int getViewerNumber() {
    return viewerNumber;
  }

  @Override
  public long getId() {
    // Auto-unboxes channelId, so a channel built with a null id throws NullPointerException here.
    return channelId;
  }

  public boolean isOnline() {
    return channelIsOnline;
  }

  public VideoCodecInfo getVideoCodecInfo() {
    return videoCodecInfo;
  }

  public int getFollowerNumber() {
    return followerNumber;
  }

  @Override
  public String toString() {
    return String
        .format(
            "LiveChannel: channel-id: %s, id: %s, title: %s, user: %s, date: %s, online:%s, startDate: %s, followers:%d, viewers: %s, featured:%s, followed:%s, thumbnailUrl: %s, videoCodecInfo: %s",
            getChannelId(), getId(), getTitle(), getUsername(), getDate(),
            isOnline(), getStartDate(), getFollowerNumber(),
            getViewerNumber(), isFeatured(), isFollowed(), getThumbnailUrl(), getVideoCodecInfo());
  }
}
