/*
 * Turns a numbered-page source into GatewayProvider batches: each getMore requests page pageNr
 * through getPage and stores the reported total in count. It advances the page only after a
 * non-empty answer. count starts at -1 for unknown and decides when to stop before making another
 * request; reset goes back to page 1 with an unknown total.
 */
package tv.velbedex.list.provider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.list.PagedGatewayResult;
import tv.velbedex.velbedex.DI;
import tv.velbedex.utils.Failure;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.Success2;

public abstract class PagedGatewayProvider<E extends Exception, T> extends GatewayProvider<T> {
    private static final Logger logger = LoggerFactory.getLogger(PagedGatewayProvider.class);

    /**
     * -1 means the total is unknown; 0 means the source reported no items.
     */
    private int count = -1;
    
    private int pageNr = 1;
    protected final int pageSize;

    protected PagedGatewayProvider(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    Result<GatewayListError, List<T>> getMore() {
        Result<GatewayListError, List<T>> result;

        // An earlier answer of zero items is remembered, so no further request is made.
        if (this.count == 0) {
            result = Failure.of(GatewayListError.NO_ITEMS_AT_ALL);
        }
        else if (this.count != -1 && (pageNr - 1) * pageSize > count) {
            result = Failure.of(GatewayListError.NO_MORE_ITEMS);
        }
        else {

            List<T> channels;
            Result<? extends E, PagedGatewayResult<T>> r = getPage(pageNr);
            if (r.isSuccess()) {
                int count = r.getSuccess().getTotalItems();
                channels = r.getSuccess().getItems();

                // A reported total smaller than the page just returned is treated as unknown; for
                // example, a total of 5 with 10 items gives -1.
                this.count = (count >= 0 && count < channels.size()) ? -1 : count;

                if (channels.size() != 0) {
                    // A failed or empty page leaves pageNr unchanged, so the next call asks for
                    // the same page.
                    ++pageNr;
                }
            }
            else {
                logger.warn("GatewayResult: {}", r);
                channels = new ArrayList<T>();
            }

            // A zero, negative or still unknown count gives NETWORK_ERROR when offline and
            // NO_ITEMS_AT_ALL otherwise.
            if (this.count <= 0) {
                if (!DI.getComponent().networkChecker().hasNetwork()) {
                    result = Failure.of(GatewayListError.NETWORK_ERROR);
                }
                else {
                    result = Failure.of(GatewayListError.NO_ITEMS_AT_ALL);
                }

            }
            else if (r.isSuccess()) {
                result = Success2.of(channels);
            }
            else {
                // The total is known but this page failed; the base getNext does not end the list
                // on this error, so the page can be retried.
                result = Failure.of(GatewayListError.NETWORK_ERROR);
            }
        }

        return result;
    }

    protected abstract Result<? extends E, PagedGatewayResult<T>> getPage(int pageNr);

    @Override
    public synchronized int getCount() {
        return count;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        pageNr = 1;
        count = -1;
    }

}
