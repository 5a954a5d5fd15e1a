/*
 * Holds a channel's counters as nullable Long values, so a counter missing from the JSON stays
 * null instead of becoming zero. equals, hashCode and toString treat null as a value of its own.
 */
package tv.velbedex.api.data;

import java.io.Serializable;

import javax.annotation.Nullable;

public class ChannelStats implements Serializable {
    @Nullable
    public final Long viewerTotal;
    @Nullable
    public final Long viewer;
    @Nullable
    public final Long follower;
    @Nullable
    public final Long video;

    public ChannelStats(@Nullable Long viewerTotal, @Nullable Long viewer, @Nullable Long follower, @Nullable Long video) {
        this.viewerTotal = viewerTotal;
        this.viewer = viewer;
        this.follower = follower;
        this.video = video;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChannelStats that = (ChannelStats) o;

        // Each counter must be null on both sides or equal on both, so null and 0 differ.
        if (viewerTotal != null ? !viewerTotal.equals(that.viewerTotal) : that.viewerTotal != null)
            return false;
        if (viewer != null ? !viewer.equals(that.viewer) : that.viewer != null) return false;
        if (follower != null ? !follower.equals(that.follower) : that.follower != null)
            return false;
        return video != null ? video.equals(that.video) : that.video == null;
    }

    @Override
    public int hashCode() {
        // With all counters null the hash is 0; with only video = 5 it is 31*0 + 5 = 5.
        int result = viewerTotal != null ? viewerTotal.hashCode() : 0;
        result = 31 * result + (viewer != null ? viewer.hashCode() : 0);
        result = 31 * result + (follower != null ? follower.hashCode() : 0);
        result = 31 * result + (video != null ? video.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ChannelStats{" +
                "viewerTotal=" + viewerTotal +
                ", viewer=" + viewer +
                ", follower=" + follower +
                ", video=" + video +
                '}';
    }
}
