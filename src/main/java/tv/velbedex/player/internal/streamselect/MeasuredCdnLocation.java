/*
 * Holds a CDN location together with the averaged latency of its reachable servers and those
 * servers' measurements. Instances order by latency ascending, which lets a priority queue of them
 * yield the fastest location first.
 */
package tv.velbedex.player.internal.streamselect;

import java.util.List;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.ums.InboundUmsMessage.CdnLocation;

/*package*/ final class MeasuredCdnLocation implements Comparable<MeasuredCdnLocation>
{
    final CdnLocation location;
    /**
     * Mean of the successful server latencies in microseconds, as computed by locationLatency.
     */
    final int latencyUs;
    final List<MeasuredCdnServer> measuredCdnServers;

    public MeasuredCdnLocation(CdnLocation location, int latencyUs, List<MeasuredCdnServer> measuredCdnServers)
    {
        this.location = Verify.verifyNotNull(location);
        this.latencyUs = latencyUs;
        this.measuredCdnServers = measuredCdnServers;
    }

    final boolean isFallbackEnabled()
    {
        return location.cdnFallbackEnabled;
    }

    @Override
    public final boolean equals(@Nullable Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MeasuredCdnLocation that = (MeasuredCdnLocation) o;

        if (latencyUs != that.latencyUs) return false;
        if (!location.equals(that.location)) return false;
        return measuredCdnServers.equals(that.measuredCdnServers);

    }

    @Override
    public final int hashCode()
    {
        int result = location.hashCode();
        result = 31 * result + latencyUs;
        result = 31 * result + measuredCdnServers.hashCode();
        return result;
    }

    @Override
    public final String toString()
    {
        return "MeasuredCdnLocation{" +
                "location=" + location +
                ", latencyUs=" + latencyUs +
                ", measuredCdnServers=" + measuredCdnServers +
                '}';
    }

    @Override
    public final int compareTo(MeasuredCdnLocation o)
    {
        Verify.verifyNotNull(o);

        // Negative when this location is faster: 20000 against 35000 gives -15000. Only latency is
        // compared, so two different locations with equal latency order as 0 while equals tells
        // them apart.
        return this.latencyUs - o.latencyUs;
    }
}
