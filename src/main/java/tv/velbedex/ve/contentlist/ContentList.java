package tv.velbedex.ve.contentlist;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.ve.R;

public class ContentList extends ContentListBase<ContentListAdapter> {

    /**
     * Argument key for the optional pinned first item. Its stored value is null when no first item
     * was given.
     */
    protected static final String KEY_FIRST_ITEM = "extra_first_item";

    private View loadingView;

    /**
     * Same as the four-argument version, with no pinned first item.
     */
    public static ContentList newInstance(ListParam params, int layout, int minItemWidthDimensionId) {
        return newInstance(params, layout, minItemWidthDimensionId, null);
    }

    /**
     * Creates a new ContentList.
     *
     * @param params             The filter of the lists. It identifies what type of lists should be displayed
     * @param layout             The layout of the list. It should contains the following elements:
     *                           <ul>
     *                           <li>A {@link android.support.v7.widget.RecyclerView} with {@code @id/content}</li>
     *                           <li>An {@link View empty view} with {@code @id/emptyview}</li>
     *                           </ul>
     * @param minItemWidthResId The ID of the dimension which contains the minimum width of the elements. This value
     *                          can be used the recyclerView for set the number of columns.
     * @param firstItem          Optional. If set, the item will always on the top of the list. The list display a more or less static
     *                           result, so if the content and its metadata is already known, it can be shown immediately.
     * @return A instance of the content list
     */
    @NonNull
    public static ContentList newInstance(ListParam params, int layout, int minItemWidthResId, @Nullable DisplayedContent firstItem) {
        ContentList fragment = new ContentList();

        Bundle arguments = new Bundle();
        // Stored even when null, so createAdapter reads back null and the adapter then runs
        // without a pinned item.
        arguments.putSerializable(KEY_FIRST_ITEM, firstItem);

        // The prepared bundle is passed on so the base adds the query, layout and width keys next
        // to the first item.
        fragment.setArguments(params, layout, minItemWidthResId, arguments);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looked up before super.onViewCreated, which creates the adapter. Loading callbacks from
        // that point on use this view.
        loadingView = view.findViewById(R.id.loading);
        super.onViewCreated(view, savedInstanceState);
    }

    @NonNull
    protected ContentListAdapter createAdapter(Bundle arguments) {
        ListParam query = (ListParam) arguments.getSerializable(KEY_LIST_QUERY);
        DisplayedContent firstItem = (DisplayedContent) arguments.getSerializable(KEY_FIRST_ITEM);
        return new ContentListAdapter(query, firstItem, this, this);
    }

    @Override
    protected void reloadData() {
        adapter.reload();
    }

    @Override
    public void onLoadingStarted(int itemCount) {
        // The loading view shows only while there are no items. Once items exist, the adapter
        // appends its own loading row instead.
        if (itemCount == 0) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadingStopped(int itemCount) {
        loadingView.setVisibility(View.GONE);
    }
}
