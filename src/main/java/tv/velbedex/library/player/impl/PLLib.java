package tv.velbedex.library.player.impl;

import android.os.Build;

/**
 * The native player library that PLNative binds to: from API 23 on the one velbedex23 library
 * that RtmpC and the chat load too.
 */
final class PLLib {
    static final String LIB_NAME = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "velbedex23" : "velbedex";

    private PLLib() {
    }
}
