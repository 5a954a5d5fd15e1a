/*
 * Recorded channel extended with an optional stream id, a password, the video file name, a privacy
 * flag, a short link and tags. Everything else is delegated to the recorded-channel fields.
 */
package tv.velbedex.library.player.data;

import com.google.common.base.Optional;

import java.util.List;

public class OwnRecordedChannel extends RecordedChannel {
  
  /**
   * Guava Optional: callers test isPresent to learn whether a stream id exists, instead of
   * checking for null.
   */
  private final Optional<Long> streamId;
  private final String videoFileName;
  private final boolean isPrivate;
  private final String tinyUrl;
  private final List<String> tags;
  /**
   * The only non-final field, replaced through setPassword.
   */
  private String password;
  
  public OwnRecordedChannel(Long id, String channelTitle,
                          long videoId, String videoTitle,
                          Optional<Long> streamId, String username, String password,
                          String thumbnailUrl, boolean isFeatured,
                          boolean isFollowed, boolean is3D,
                          int viewerNumber, String description, long recordedDate,
                          String videoFileName,
                          boolean isPrivate, String tinyUrl, List<String> tags)
  {
    // RecordedChannel receives the shared fields and supplies the RECORDED type and the video id
    // used as getId; streamId, password and the trailing parameters are kept here.
    super(id, channelTitle, videoId, videoTitle, username, thumbnailUrl, isFeatured,
          isFollowed, is3D, viewerNumber, description, recordedDate);
    this.streamId = streamId;
    this.password = password;
    this.videoFileName = videoFileName;
    this.isPrivate = isPrivate;
    this.tinyUrl = tinyUrl;
    // The tags list is stored by reference, and getTags returns that same list.
    this.tags = tags;
  }

  public Optional<Long> getStreamId() {
    return streamId;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getVideoFileName() {
    return videoFileName;
  }

  public String getTinyUrl() {
    return tinyUrl;
  }

  public boolean isPrivate() {
    return isPrivate;
  }
  
  public List<String> getTags() {
    return tags;
  }
}
