/*
 * Marker interface for lock kinds; its two nested implementations carry no fields or methods.
 */
package tv.velbedex.api.data.lock;

public interface Lock {

    static final class PasswordLock implements Lock {
    }

    static final class UnsupportedLock implements Lock {

    }

}
