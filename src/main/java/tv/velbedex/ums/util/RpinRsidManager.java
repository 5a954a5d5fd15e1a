/*
 * Issues random identifiers: a persistent rpin, read through the subclass's storage hooks and
 * created and stored only when none is found, and rsids of the form session:value.
 * getRsidForSession starts a new 10-character session part, which later getRsidForMediaChange
 * calls reuse with a fresh 9-character value part.
 */
package tv.velbedex.ums.util;

import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

public abstract class RpinRsidManager {
    private static final char[] VALID_RSID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final long RND_BASE = 1000000000000000L;
    private String rsidSessionPart;

    private final Random random = new Random();

    public final String getRpin() {
        String rpin = getStoredRpin();
        if (rpin == null) {
            // For example, a draw of 5500000000000000 gives "rpin.5500000000000000". Locale.US
            // keeps the digits ASCII.
            rpin = String.format(Locale.US, "rpin.%d", genNumericRandom());
            storeRpin(rpin);
        }
        return rpin;
    }

    public final String getRsidForSession() {
        rsidSessionPart = genAlphaNumericRandom(10);
        String valuePart = genAlphaNumericRandom(9);
        return formatRsid(rsidSessionPart, valuePart);
    }

    public final String getRsidForMediaChange() {
        String valuePart = genAlphaNumericRandom(9);
        // Reuses the session part from the latest getRsidForSession call, so that call has to come
        // first.
        return formatRsid(rsidSessionPart, valuePart);
    }

    private String genAlphaNumericRandom(int numPositions) {
        char[] chars = new char[numPositions];
        for (int i = 0; i < numPositions; i++) {
            // Each position is drawn from the 36 lower-case digits and letters, so a full rsid is
            // 10 + 1 + 9 = 20 characters.
            int charIndex = random.nextInt(VALID_RSID_CHARS.length);
            chars[i] = VALID_RSID_CHARS[charIndex];
        }
        return new String(chars);
    }

    private long genNumericRandom() {
        // nextDouble lies in [0, 1), so the sum starts at 1e15 and stays below about 1e16, giving
        // a 16-digit number. A draw of 0.5 gives 4.5e15 + 1e15 = 5500000000000000.
        return (long) Math.floor((random.nextDouble() * (9 * RND_BASE)) + RND_BASE);
    }

    private String formatRsid(String sessionPartRsid, String valuePartRsid) {
        return String.format(Locale.US, "%s:%s", sessionPartRsid, valuePartRsid);
    }

    @Nullable
    protected abstract String getStoredRpin();

    protected abstract void storeRpin(String newRpin);
}
