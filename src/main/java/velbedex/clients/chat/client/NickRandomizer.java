/*
 * Appends a random number from 1 to 9999 to a nick, for example bob-42.
 */
package velbedex.clients.chat.client;

import java.util.Random;

public final class NickRandomizer {
    private NickRandomizer() {
    }

    public static final String apply(String baseNick) {
        return String.format("%s-%d", baseNick, (new Random()).nextInt(9999) + 1);
    }
}
