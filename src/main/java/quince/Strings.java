/*
 * Converts between null and empty strings: nullToEmpty maps null to empty, emptyToNull maps empty
 * to null, and isNullOrEmpty tests for either.
 */
package quince;

import javax.annotation.Nullable;

public final class Strings {

    public static String nullToEmpty(@Nullable String string) {
        return (string == null) ? "" : string;
    }

    @Nullable
    public static String emptyToNull(@Nullable String string) {
        return isNullOrEmpty(string) ? null : string;
    }

    public static boolean isNullOrEmpty(@Nullable String string) {
        return string == null || string.isEmpty();
    }

    private Strings() {
    }
}
