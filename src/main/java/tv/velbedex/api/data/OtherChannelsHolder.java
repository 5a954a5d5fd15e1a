/*
 * Wraps the list of other channels as one serializable value; equality and hash come from the
 * list, in order, and so from each Channel's own equals.
 */
package tv.velbedex.api.data;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The "other_channels" list: the other channels of the same owner.
 */
public class OtherChannelsHolder implements Serializable {
    public final List<Channel> otherChannels;

    public OtherChannelsHolder(List<Channel> otherChannels) {
        this.otherChannels = otherChannels;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OtherChannelsHolder that = (OtherChannelsHolder) o;

        // A null list equals only another null list; an empty list differs from null.
        return otherChannels != null ? otherChannels.equals(that.otherChannels) : that.otherChannels == null;
    }

    @Override
    public int hashCode() {
        return otherChannels != null ? otherChannels.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "OtherChannelsHolder{" +
                "otherChannels=" + otherChannels +
                '}';
    }
}
