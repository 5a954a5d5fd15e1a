/*
 * Pairs a total item count with a list of channels; the constructor stores both references as
 * given, with no copy or check.
 */
package tv.velbedex.library.player.data;

import java.util.List;

public class ChannelList {

    private int totalItems;
    private List<Channel> channels;
    
    public ChannelList(int totalItems, List<Channel> channels) {
        this.totalItems = totalItems;
        this.channels = channels;
    }

    public int getTotalItems() { return totalItems; }
    public List<Channel> getChannels() { return channels; }

}
