/*
 * Returns an empty page, so the first getNext reports NO_MORE_ITEMS and marks the list ended.
 */
package tv.velbedex.list.provider;

import java.util.ArrayList;
import java.util.List;

import tv.velbedex.utils.Result;
import tv.velbedex.utils.Success2;

public class NullProvider<T> extends GatewayProvider<T> {
    @Override
    Result<GatewayListError, List<T>> getMore() {
        return Success2.of((List<T>) new ArrayList());
    }
}
