package tv.velbedex.library.player.impl;

/**
 * The native player library that PLNative binds to.
 */
final class PLLib {
    static final String LIB_NAME = "velbedex";

    private PLLib() {
    }
}
