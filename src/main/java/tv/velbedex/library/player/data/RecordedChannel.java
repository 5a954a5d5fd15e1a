package tv.velbedex.library.player.data;

/**
 * Contains all the information needed to display a recorded channel.
 * 
 */
public class RecordedChannel extends Channel {

  protected final long videoId;
  private final int viewerNumber;

  public RecordedChannel(Long chid, String channelTitle, long videoId,
                         String title, String userName, String thumbnailUrl,
                         boolean isFeatured, boolean isFollowed, boolean is3D,
                         int viewerNumber, String description, long recordingDate) {
    super(ChannelType.RECORDED, chid, userName, channelTitle, title, description, thumbnailUrl, 
          recordingDate, isFeatured, isFollowed, is3D, false, false);
    this.videoId = videoId;
    this.viewerNumber = viewerNumber;
  }

  /**
   * channelId is 0 here, not null. merge with a live channel therefore takes the live channel's
   * id, because 0 fails the > 0 test.
   */
  public RecordedChannel(long id) {
    this (Long.valueOf(0), null, id, null, null, null, false, false, 
          false, 0, null, 0L);
  }

  public int getViewerNumber() {
    return viewerNumber;
  }

  @Override
  public long getId() {
    return videoId;
  }

  @Override
  public int hashCode() {
    final int prime = 47;
    int result = super.hashCode();
    // The cast keeps only the low 32 bits of videoId. For example, 4294967297 hashes like 1;
    // equals still tells the two apart.
    result = prime * result + (int) (videoId);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    RecordedChannel other = (RecordedChannel) obj;
    if (videoId != other.videoId)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return String
        .format(
            "RecordedChannel: channel-id: %s, videoid: %s, title: %s, user: %s, date: %s, viewers: %s", getChannelId(), getId(), getTitle(),
            getUsername(), getDate(), getViewerNumber());
  }

  /**
   * Merges a recorded channel with a live channel; missing values of the
   * recorded channel are taken from the live one.
   * @return a new recorded channel object, or the initial one if there is no live channel
   */
  public static RecordedChannel merge(RecordedChannel initial, LiveChannel additional) {
    RecordedChannel mergedChannel;
    if (additional != null) {
      // initial's channel id must be non-null because longValue is called on it. Ids of 0 or
      // below, null strings and a zero viewer count fall back to the live channel. Video id,
      // featured, 3D and date always come from initial, and followed always comes from the live
      // channel.
      mergedChannel = new RecordedChannel(
          initial.getChannelId().longValue() > 0 ? initial.getChannelId() : additional.getChannelId(), //chid
          initial.getChannelTitle() != null ? initial.getChannelTitle() : additional.getChannelTitle(), //channelTitle
          initial.getId(), //videoId
          initial.getTitle() != null ? initial.getTitle() : additional.getTitle(), //title
          initial.getUsername() != null ? initial.getUsername() : additional.getUsername(), //userName
          initial.getThumbnailUrl() != null ? initial.getThumbnailUrl() : additional.getThumbnailUrl(), //thumbnailUrl,
          initial.isFeatured(), // isFeatured
          additional.isFollowed(), // isFollowed
          initial.is3D(), // is3D
          initial.getViewerNumber() > 0 ? initial.getViewerNumber()  : additional.getViewerNumber(), //initialViewercount 
          initial.getDescription() != null ? initial.getDescription() : additional.getDescription(), //description,
          initial.getDate() //recordingDate
      );
    } else {
      // Without a live channel, the same instance is returned, not a copy.
      mergedChannel = initial;
    }

    return mergedChannel;
  }
  
  /**
   * Merges 2 recorded channels, the richer "from" channel will override the parameter "to" channel
   * @return a new recorded channel object
   */
  public static RecordedChannel merge(RecordedChannel to, RecordedChannel from) {
    // from wins wherever it has a value, and the boolean flags are ORed. A from channel id of 0
    // still wins, since only null falls back. The result is always a plain RecordedChannel, so
    // OwnRecordedChannel fields are dropped.
    RecordedChannel mergedChannel = new RecordedChannel(
        from.getChannelId() != null ? from.getChannelId() : to.getChannelId(), //chid
        from.getChannelTitle() != null ? from.getChannelTitle() : to.getChannelTitle(), //channelTitle
        from.getId() > 0 ? from.getId() : to.getId(), //videoId
        from.getTitle() != null ? from.getTitle() : to.getTitle(), //title
        from.getUsername() != null ? from.getUsername() : to.getUsername(), //userName
        from.getThumbnailUrl() != null ? from.getThumbnailUrl() : to.getThumbnailUrl(), //thumbnailUrl,
        from.isFeatured() || to.isFeatured(), // isFeatured
        from.isFollowed() || to.isFollowed(), // isFollowed
        from.is3D() || to.is3D(), // is3D
        from.getViewerNumber() > 0 ? from.getViewerNumber() : to.getViewerNumber(), //initialViewercount 
        from.getDescription() != null ? from.getDescription() : to.getDescription(), //description,
        from.getDate() > 0 ? from.getDate() : to.getDate() //recordingDate
    );

    return mergedChannel;
  }
}
