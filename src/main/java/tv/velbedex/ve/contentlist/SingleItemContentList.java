/*
 * Fragment that shows one given item through a FixedContentListAdapter. newInstance wraps the item
 * in a Serializable holder stored in the arguments under the holder's class name, and
 * createAdapter unwraps it into a one-element list. Nothing is loaded, so reload does nothing, and
 * the adapter's constructor calls onLoadingStopped, which hides the loading view.
 */
package tv.velbedex.ve.contentlist;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import java.io.Serializable;
import java.util.Arrays;

import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.ve.R;

/**
 * It is a custom list implementation which always contains one and only one element.
 */
public class SingleItemContentList extends ContentListBase<FixedContentListAdapter> {
    private View loadingView;

    public static SingleItemContentList newInstance(ListParam params,
                                                    int layout,
                                                    int minItemWidthDimensionId,
                                                    @NonNull DisplayedContent displayedContent) {
        SingleItemContentList fragment = new SingleItemContentList();

        Bundle arguments = new Bundle();

        final DisplayedContentData displayedContentData = new DisplayedContentData(displayedContent);
        arguments.putSerializable(DisplayedContentData.class.getName(), displayedContentData);

        fragment.setArguments(params, layout, minItemWidthDimensionId, arguments);

        return fragment;
    }

    @NonNull
    protected FixedContentListAdapter createAdapter(Bundle arguments) {
        ListParam query = (ListParam) arguments.getSerializable(KEY_LIST_QUERY);
        DisplayedContentData displayedContentData = (DisplayedContentData) arguments.getSerializable(DisplayedContentData.class.getName());
        // Arrays.asList yields a fixed-size list of exactly one element.
        return new FixedContentListAdapter(query, this, this, Arrays.asList(displayedContentData.content));
    }

    @Override
    protected void reloadData() {
        // nop
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set before super.onViewCreated because the adapter constructor run there calls
        // onLoadingStopped, which uses loadingView.
        loadingView = view.findViewById(R.id.loading);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onLoadingStarted(int itemCount) {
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

    /**
     * Serializable holder for the item; equality and hash code delegate to the wrapped content,
     * which must be non-null.
     */
    static class DisplayedContentData implements Serializable {
        DisplayedContent content;

        public DisplayedContentData(DisplayedContent content) {
            this.content = content;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DisplayedContentData that = (DisplayedContentData) o;

            return content.equals(that.content);
        }

        @Override
        public int hashCode() {
            return content.hashCode();
        }
    }
}
