/*
 * Ties a CdnServer to the name of the provider it was listed under, as a value with equality over
 * both fields.
 */
package tv.velbedex.player.internal.streamselect;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.ums.InboundUmsMessage.CdnServer;

public class CdnServerHolder
{
    public final CdnServer cdnServer;
    public final String providerName;

    public CdnServerHolder(CdnServer cdnServer, String providerName)
    {
        // Both fields are verified non-null, which lets equals and hashCode dereference them
        // without checks.
        this.cdnServer = Verify.verifyNotNull(cdnServer);
        this.providerName = Verify.verifyNotNull(providerName);
    }

    @Override
    public boolean equals(@Nullable Object o)
    {
        if (this == o) return true;
        // The getClass comparison means a MeasuredCdnServer never equals a plain holder, even with
        // the same server and provider.
        if (o == null || getClass() != o.getClass()) return false;

        final CdnServerHolder that = (CdnServerHolder) o;

        if (!cdnServer.equals(that.cdnServer)) return false;
        return providerName.equals(that.providerName);
    }

    @Override
    public int hashCode()
    {
        int result = cdnServer.hashCode();
        result = 31 * result + providerName.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "CdnServerHolder{" +
                "cdnServer=" + cdnServer +
                ", providerName='" + providerName + '\'' +
                '}';
    }
}
