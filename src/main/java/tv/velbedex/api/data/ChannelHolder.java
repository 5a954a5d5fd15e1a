/*
 * Wraps a Channel so Gson can read a response whose channel key holds the channel, as
 * getChannelDetails returns.
 */
package tv.velbedex.api.data;

import java.io.Serializable;

import javax.annotation.Nullable;

public class ChannelHolder implements Serializable {
    public final Channel channel;

    public ChannelHolder(Channel channel) {
        this.channel = channel;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChannelHolder that = (ChannelHolder) o;

        // Equality and hash delegate to the wrapped channel, so channel must be non-null.
        return channel.equals(that.channel);
    }

    @Override
    public int hashCode() {
        return channel.hashCode();
    }

    @Override
    public String toString() {
        return "ChannelHolder{" +
                "channel=" + channel +
                '}';
    }
}
