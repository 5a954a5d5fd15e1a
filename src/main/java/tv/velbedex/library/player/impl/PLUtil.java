/*
 * Computes an MD5 hex digest of a string. Each thread gets its own MD5 instance through a
 * ThreadLocal, so concurrent callers never share hashing state. Each call resets that instance
 * before feeding in the characters.
 */
package tv.velbedex.library.player.impl;

import tv.velbedex.utils.MD5;

public class PLUtil {
    
    private PLUtil() {}
    
    private static final String TAG = "PLUtil";
    
    private static final ThreadLocal<MD5> md5 = new ThreadLocal<MD5>() {
        @Override
        protected MD5 initialValue() {
            return new MD5();
        };
    };

    public static String md5(String toHashed) {
        final MD5 md5 = PLUtil.md5.get();
        // Reset is needed because the per-thread instance is reused across calls.
        md5.init();
        char[] toHashedArray = toHashed.toCharArray();
        md5.update(toHashedArray, toHashedArray.length);
        md5.md5final();
        return md5.toHexString().toString();
    }
}
