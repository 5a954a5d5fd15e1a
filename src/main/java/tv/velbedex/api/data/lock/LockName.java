/*
 * Names the kinds of lock, used as the keys of the map in LockHolder.
 */
package tv.velbedex.api.data.lock;

public enum LockName {

    password, unsupportedLock

}
