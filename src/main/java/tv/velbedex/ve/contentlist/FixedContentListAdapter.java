/*
 * Adapter over a list given up front. It never loads, so the constructor reports loading finished
 * and the empty state at once, and no loading row is ever counted.
 */
package tv.velbedex.ve.contentlist;

import java.util.List;

import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.data.DisplayedContent;

/**
 * The adapter of a fixed content list.
 */
public class FixedContentListAdapter extends ContentListAdapterBase {
    private final List<DisplayedContent> contentList;

    public FixedContentListAdapter(ListParam listQuery,
                                   OnItemClickListener<DisplayedContent> clickListener,
                                   AdapterStateListener adapterListener,
                                   List<DisplayedContent> contentList) {
        super(listQuery, clickListener, adapterListener);
        this.contentList = contentList;

        // Runs during construction, so the listener's views must already exist when the adapter is
        // built.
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
        // nop
    }

    @Override
    public int getItemCount() {
        // isLoading stays false here, so the row count always equals the data size.
        return getDataItemCount();
    }
}
