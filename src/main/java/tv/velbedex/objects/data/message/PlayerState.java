/*
 * Lists the states a player can report: UNDEFINED, READY or OFFLINE.
 */
package tv.velbedex.objects.data.message;

public enum PlayerState {
    UNDEFINED, READY, OFFLINE
}
