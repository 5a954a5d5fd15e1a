/*
 * Null-or-empty string check in a static helper class that cannot be instantiated.
 */
package tv.velbedex.geisha;

public final class Util {
    public static boolean isNullOrEmptyString(final String arg) {
        return (arg == null) || (arg.length() == 0);
    }

    private Util() {
    }
}
