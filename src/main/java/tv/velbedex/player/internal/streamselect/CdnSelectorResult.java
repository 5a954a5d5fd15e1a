/*
 * Immutable value pairing the outcome of a CDN selection with the chosen server, where there may
 * be none; equality and hash code cover both fields.
 */
package tv.velbedex.player.internal.streamselect;

import javax.annotation.Nullable;

import quince.Verify;

public final class CdnSelectorResult
{
    public final CdnSelectorResultReason resultReason;
    @Nullable
    public final CdnServerHolder cdnServer;

    public CdnSelectorResult(CdnSelectorResultReason resultReason, @Nullable CdnServerHolder cdnServer)
    {
        // A null reason fails verification, while a null server is accepted and handled by equals,
        // hashCode and toString.
        this.resultReason = Verify.verifyNotNull(resultReason);
        this.cdnServer = cdnServer;
    }

    @Override
    public final boolean equals(@Nullable Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CdnSelectorResult that = (CdnSelectorResult) o;

        if (resultReason != that.resultReason) return false;
        // Servers are compared null-safely: two results match when both servers are null or the
        // servers are equal.
        return cdnServer != null ? cdnServer.equals(that.cdnServer) : that.cdnServer == null;
    }

    @Override
    public final int hashCode()
    {
        int result = resultReason.hashCode();
        result = 31 * result + (cdnServer != null ? cdnServer.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString()
    {
        return "CdnSelectorResult{" +
                "resultReason=" + resultReason +
                ", cdnServer=" + cdnServer +
                '}';
    }
}
