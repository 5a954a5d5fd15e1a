/*
 * Loads native libraries by name: the aceh263 and velbedex pair in that order, the single API 23
 * library, or any named one.
 */
package tv.velbedex.library.player.impl.util;

public final class NativeLibs {

    private NativeLibs() {
    }

    public static void load() {
        System.loadLibrary("aceh263");
        System.loadLibrary("velbedex");
    }

    public static void loadApi23libs() {
        System.loadLibrary("velbedex23");
    }

    public static void load(String libName) {
        System.loadLibrary(libName);
    }

}
