/*
 * Wraps a public, mutable list of channels that stays null until set.
 */
package tv.velbedex.list.internal.data;

import java.util.List;

public class SearchBroadcastResponse {
    public List<GwChannel> channels;
}
