/*
 * Holds one Video in a final field, and equality, hashing and the text form all follow that video.
 * A null video equals only another holder whose video is also null.
 */
package tv.velbedex.api.data;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Wraps the "video" object of the video details response.
 */
public class VideoHolder implements Serializable {
    public final Video video;

    public VideoHolder(Video video) {
        this.video = video;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain VideoHolder.
        if (o == null || getClass() != o.getClass()) return false;

        VideoHolder that = (VideoHolder) o;

        // When the video is null, equality falls back to both sides being null, which matches the
        // 0 that hashCode gives for null.
        return video != null ? video.equals(that.video) : that.video == null;
    }

    @Override
    public int hashCode() {
        return video != null ? video.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "VideoHolder{" +
                "video=" + video +
                '}';
    }
}
