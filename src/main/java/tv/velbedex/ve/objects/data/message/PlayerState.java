/*
 * Three player states: not yet known, ready, and offline.
 */
package tv.velbedex.ve.objects.data.message;

public enum PlayerState {
    UNDEFINED,
    READY,
    OFFLINE
}
