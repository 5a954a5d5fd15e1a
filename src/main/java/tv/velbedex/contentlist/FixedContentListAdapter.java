/*
 * Adapter over a list that is already in memory, so there is no loading phase. The constructor
 * reports loading as finished with the list size and refreshes the empty state at once, so the
 * state listener's views must exist before it is built.
 */
package tv.velbedex.contentlist;

import java.util.List;

import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.data.DisplayedContent;

public class FixedContentListAdapter extends ContentListAdapterBase {

    private final List<DisplayedContent> contentList;
    public FixedContentListAdapter(ListParam listParam, OnItemClickListener<DisplayedContent> onItemClickListener, AdapterStateListener stateListener, List<DisplayedContent> contentList) {
        super(listParam,onItemClickListener, stateListener);
        this.contentList = contentList;
        // Called from the constructor, so the listener gets this callback while the adapter is
        // still being built.
        stateListener.onLoadingStopped(contentList.size());
        updateEmptyState();
    }

    @Override
    protected DisplayedContent getItem(int position) {
        return contentList.get(position);
    }

    @Override
    protected int getDataItemCount() {
        return contentList.size();
    }

    @Override
    public void destroy() {
        //do nothing
    }

    @Override
    public int getItemCount() {
        // The row count equals the data count, so no extra rows are added beyond the items.
        return getDataItemCount();
    }
}
