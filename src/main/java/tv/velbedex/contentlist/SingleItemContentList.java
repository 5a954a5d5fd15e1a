/*
 * Shows exactly one known item in the list layout, with nothing to fetch. The factory wraps the
 * item in a serializable holder inside the arguments, and createAdapter unwraps it into a
 * one-element fixed adapter. The loading view is hidden or shown through the same state callbacks
 * the loading lists use.
 */
package tv.velbedex.contentlist;

import android.os.Bundle;
import android.view.View;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.Nullable;

import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.velbedex.R;

public class SingleItemContentList extends ContentListBase<FixedContentListAdapter> {

    private View loadingView;

    public static SingleItemContentList newInstance(ListParam listParam, int layoutResId, int minItemWidthResId, DisplayedContent content){
        final SingleItemContentList fragment = new SingleItemContentList();
        final Bundle args = new Bundle();
        // Stored under the holder's class name so the key cannot collide with the base class keys.
        args.putSerializable(DisplayedContentData.class.getName(), new DisplayedContentData(content));

        fragment.setArguments(listParam, layoutResId, minItemWidthResId, args);
        return fragment;
    }

    @Override
    protected FixedContentListAdapter createAdapter(Bundle bundle) {
        ListParam listParam = (ListParam) bundle.getSerializable(KEY_LIST_QUERY);
        DisplayedContentData contentData = (DisplayedContentData) bundle.getSerializable(DisplayedContentData.class.getName());
        // Builds a one-element list, so the grid always shows a single item.
        return new FixedContentListAdapter(listParam, this, this, Arrays.asList(contentData.content));
    }

    @Override
    protected void reloadData() {
        //do nothing
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Must be set before super.onViewCreated, because the adapter built there calls
        // onLoadingStopped from its constructor and that would otherwise find the view null.
        loadingView = view.findViewById(R.id.loading);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onLoadingStarted(int itemCount) {
        // The loading view shows only while a load starts with no items; with items already
        // present it stays hidden.
        if (itemCount == 0) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadingStopped(int i) {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Serializable wrapper so the item can travel in the fragment arguments.
     */
    static class DisplayedContentData implements Serializable{
        DisplayedContent content;

        public DisplayedContentData(DisplayedContent content) {
            this.content = content;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DisplayedContentData that = (DisplayedContentData) o;

            // Equality and hash both come from the wrapped item, which must be non-null or these
            // calls throw.
            return content.equals(that.content);

        }

        @Override
        public int hashCode() {
            return content.hashCode();
        }
    }
}
