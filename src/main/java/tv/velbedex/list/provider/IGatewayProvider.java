/*
 * Contract for pull-based lists: items come from getNext one at a time, and reset restarts.
 */
package tv.velbedex.list.provider;

import tv.velbedex.utils.Result;

public interface IGatewayProvider<Err, Succ> {
    int getCount();
    boolean hasMore();
    Result<Err, Succ> getNext();
    void reset();
    int getItemTypeCount();
    int getItemType(int position);
}
