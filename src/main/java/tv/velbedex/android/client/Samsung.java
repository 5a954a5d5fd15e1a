/*
 * Device profile reporting no high-quality broadcast support unless a subclass overrides it.
 */
package tv.velbedex.android.client;

class Samsung extends Generic {
    @Override
    boolean supportsHQBroadcast() {
        return false;
    }
}
