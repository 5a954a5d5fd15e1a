package tv.velbedex.list;

import java.util.List;

/**
 * The list engine's name for a page of a gateway list; the library type does the work.
 */
public class PagedGatewayResult<T> extends tv.velbedex.library.player.data.PagedGatewayResult<T> {

    public PagedGatewayResult(int totalItems, List<T> items) {
        super(totalItems, items);
    }

}
