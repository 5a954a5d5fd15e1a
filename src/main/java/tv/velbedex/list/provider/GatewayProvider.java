package tv.velbedex.list.provider;

import java.util.List;

import tv.velbedex.utils.Failure;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.Success2;

/**
 * Hands out items one at a time from batches supplied by getMore. A new batch is fetched only
 * after the previous one is used up.
 */
public abstract class GatewayProvider<Succ> implements IGatewayProvider<GatewayListError, Succ> {

    private List<Succ> last;
    private int size = 0;
    private int pos = 0;
    private boolean endOfList = false;

    /**
     * Gets the next item in the list.
     * 
     * @return Result of an item or error. The API is thread safe and tries
     *         restoring results after failures so you can try calling this
     *         again.
     */
    @Override
    public synchronized Result<GatewayListError, Succ> getNext() {
        // Also true at the start and after reset, when both are 0.
        if (size == pos) {
            Result<GatewayListError, List<Succ>> result = getMore();
            if (result.isFailure()) {
                switch (result.getError()) {
                case NO_ITEMS_AT_ALL:
                    endOfList = true;
                    return Failure.of(GatewayListError.NO_ITEMS_AT_ALL);
                case NO_MORE_ITEMS:
                    endOfList = true;
                    return Failure.of(GatewayListError.NO_MORE_ITEMS);
                // Every other error, including GATEWAY_ERROR, is reported as NETWORK_ERROR and
                // leaves endOfList false, so a later call retries.
                default:
                    return Failure.of(GatewayListError.NETWORK_ERROR);
                }
            }
            else {
                last = result.getSuccess();
                size = last.size();
                pos = 0;
            }
        }

        Result<GatewayListError, Succ> ret;
        // An empty successful batch ends the list.
        if (size == 0) {
            endOfList = true;
            ret = Failure.of(GatewayListError.NO_MORE_ITEMS);
        }
        else {
            ret = Success2.of(last.get(pos++));
        }

        return ret;
    }

    /**
     * Get more items from the container.
     * 
     * @return List of items in case of success, error otherwise.
     */
    abstract Result<GatewayListError, List<Succ>> getMore();

    @Override
    public synchronized boolean hasMore() {
        return !endOfList;
    }

    @Override
    public synchronized int getCount() {
        // -1 means the total is unknown.
        return -1;
    }

    @Override
    public synchronized void reset() {
        last = null;
        size = 0;
        pos = 0;
        endOfList = false;
    }

    @Override
    public int getItemTypeCount() {
        return 1;
    }

    @Override
    public int getItemType(int position) {
        return 0;
    }
}
