/*
 * Extends CdnServerHolder with the latency measured for that server, ordered by latency so a
 * sorted list starts with the fastest server.
 */
package tv.velbedex.player.internal.streamselect;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.ums.InboundUmsMessage.CdnServer;

/*package*/ final class MeasuredCdnServer extends CdnServerHolder implements Comparable<MeasuredCdnServer>
{
    /**
     * Microseconds from measureLatency, or the negative CDN_TIMEOUT or CDN_UNREACHABLE markers
     * when measurement failed.
     */
    public final int latencyUs;

    public MeasuredCdnServer(CdnServer cdnServer, String providerName, int latencyUs)
    {
        super(cdnServer, providerName);
        this.latencyUs = latencyUs;
    }

    @Override
    public final boolean equals(@Nullable Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The class check above runs first, so super.equals only compares server and provider
        // between two MeasuredCdnServer instances.
        if (!super.equals(o)) return false;

        final MeasuredCdnServer that = (MeasuredCdnServer) o;

        return latencyUs == that.latencyUs;
    }

    @Override
    public final int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + latencyUs;
        return result;
    }

    @Override
    public final String toString()
    {
        return "MeasuredCdnServer{" +
                "cdnServer=" + cdnServer +
                ", providerName='" + providerName + '\'' +
                ", latencyUs=" + latencyUs +
                '}';
    }

    @Override
    public final int compareTo(MeasuredCdnServer o)
    {
        Verify.verifyNotNull(o);

        // Sorting 40000, 25000 and 31000 with this ordering yields 25000, 31000, 40000.
        return this.latencyUs - o.latencyUs;
    }
}
