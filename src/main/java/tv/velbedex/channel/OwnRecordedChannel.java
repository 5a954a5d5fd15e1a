/*
 * Recorded entry extended with a stream id, password, video file name, private flag, tinyUrl and
 * tags, all read through getters. Only the password can be changed after construction. equals and
 * hashCode come from RecordedChannel, so these extra fields play no part in equality. Two entries
 * with the same channelId and id but different tags are equal, while the getClass check keeps an
 * OwnRecordedChannel from ever equaling a plain RecordedChannel.
 */
package tv.velbedex.channel;

import java.util.List;

import quince.Optional;

public class OwnRecordedChannel extends RecordedChannel {

    private final Optional<Long> streamId;
    private String password;
    private final String videoFileName;
    private final boolean isPrivate;
    private final String tinyUrl;
    /**
     * Stored as the reference passed in and returned as that same reference, so changes made by
     * either holder show in both.
     */
    private final List<String> tags;

    public OwnRecordedChannel(final Long channelId, final String channelTitle, final long id, final String title, final Optional<Long> streamId, final String password,
            final String thumbnailUrl, final boolean isFollowed, final int viewerNumber, final String description, final long date, final String videoFileName, final boolean isPrivate,
            final String tinyUrl, final List<String> tags) {
        super(channelId, channelTitle, id, title, thumbnailUrl, isFollowed, viewerNumber, description, date);
        this.streamId = streamId;
        this.password = password;
        this.videoFileName = videoFileName;
        this.isPrivate = isPrivate;
        this.tinyUrl = tinyUrl;
        this.tags = tags;
    }

    public Optional<Long> getStreamId() {
        return streamId;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The only setter; the password has no role in equals or hashCode.
     */
    public void setPassword(final String password) {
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
