package quince;

import javax.annotation.Nullable;

public final class Objects {

    /** True if both are null or {@code a.equals(b)}. */
    public static boolean equal(@Nullable Object a, @Nullable Object b) {
        return a == b || (a != null && a.equals(b));
    }

    private Objects() {
    }
}
