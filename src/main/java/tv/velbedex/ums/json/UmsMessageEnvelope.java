/*
 * Holds one UMS message split into its command name and its arguments, which are still unparsed
 * JSON. It has value equality, so two envelopes with the same command and equal args compare
 * equal.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonElement;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeNullable;

import quince.Preconditions;

@NullSafeNullable
public final class UmsMessageEnvelope {

    /**
     * These are the JSON key names that the two fields below are read from.
     */
    public static final String COMMAND = "cmd";
    public static final String PAYLOAD = "args";

    public final String cmd;

    @Nullable
    public final JsonElement args;

    public UmsMessageEnvelope(
            final String cmd,
            @Nullable final JsonElement args
    ) {
        // cmd is required, which lets equals and hashCode use it without a null check. args may be
        // null.
        this.cmd = Preconditions.checkNotNull(cmd);
        this.args = args;
    }

    @Override
    public final boolean equals(@Nullable final Object o) {
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            } else {
                final UmsMessageEnvelope that = (UmsMessageEnvelope) o;
                return (args != null ? args.equals(that.args) : that.args == null) && cmd.equals(that.cmd);
            }
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        final int result = cmd.hashCode();
        // Null args contribute 0, which matches equals, where two null args count as equal.
        return 31 * result + (args != null ? args.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "UmsMessageEnvelope{" +
                "type='" + cmd + '\'' +
                ", args=" + args +
                '}';
    }
}
