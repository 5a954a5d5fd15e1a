package tv.velbedex.library.player.data;

import java.util.List;

/**
 * One page of a gateway list: its items and the total number of items of the whole list, which
 * the server reports separately from the page size.
 */
public class PagedGatewayResult<T> {

    private final int totalItems;
    private final List<T> items;

    public PagedGatewayResult(int totalItems, List<T> items) {
        this.totalItems = totalItems;
        this.items = items;
    }

    public int getTotalItems() { return totalItems; }
    public List<T> getItems() { return items; }

}
