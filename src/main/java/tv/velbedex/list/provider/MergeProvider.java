/*
 * Chains two providers into one list: pages come from the first until it fails or returns an empty
 * page, then from the second. The item count at the switch sets the item type of each position.
 */
package tv.velbedex.list.provider;

import java.util.List;

import tv.velbedex.utils.Failure;
import tv.velbedex.utils.Result;

public class MergeProvider<T> extends GatewayProvider<T> {
    private int switchPosition = Integer.MAX_VALUE;
    private int mergedCount;
    private GatewayProvider<T> firstProvider;
    private GatewayProvider<T> secondProvider;
    private GatewayProvider<T> activeProvider;

    public MergeProvider(GatewayProvider<T> firstProvider, GatewayProvider<T> secondProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;

        activeProvider = firstProvider;
    }

    @Override
    Result<GatewayListError, List<T>> getMore() {
        Result<GatewayListError, List<T>> result = activeProvider.getMore();
        // An empty page only triggers a switch while the first provider is active; the second
        // provider's empty page reaches the base getNext, which ends the list.
        if (result.isFailure() || (result.getSuccess().size() == 0 && activeProvider == firstProvider)) {
            if (activeProvider == firstProvider) {
                // Example: the first provider yields 5 items, then an empty page, so
                // switchPosition is 5; positions 0–4 get type 0 and positions from 5 get type 1.
                switchPosition = mergedCount;
            }
            activeProvider = secondProvider;
            result = activeProvider.getMore();
        }

        if (result.isSuccess()) {
            mergedCount += result.getSuccess().size();
        }
        else if (result.getError() == GatewayListError.NO_ITEMS_AT_ALL && mergedCount > 0) {
            // Once items have been shown, an empty second provider ends the list instead of
            // reporting it as empty.
            result = Failure.of(GatewayListError.NO_MORE_ITEMS);
        }

        return result;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        // Both inner providers restart too, because pages are taken from their getMore directly.
        firstProvider.reset();
        secondProvider.reset();
        
        activeProvider = firstProvider;
        mergedCount = 0;
        switchPosition = Integer.MAX_VALUE;
    }

    @Override
    public int getItemTypeCount() {
        return 2;
    }

    @Override
    public int getItemType(int position) {
        return position < switchPosition ? 0 : 1;
    }
}
