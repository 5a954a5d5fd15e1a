/*
 * Hosts a grid list of content as a fragment and reacts to the adapter's state callbacks. A
 * factory packs the list query and two resource ids into the arguments. onCreateView inflates the
 * layout and onViewCreated builds the grid and the adapter from those same arguments. The adapter
 * then reports empty, error and layout state back through the listener methods, while scrolling
 * pauses its updates. Subclasses supply the adapter and decide what reloading means, and retry
 * reaches reloadData only while an error is recorded.
 */
package tv.velbedex.contentlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.annotation.Nullable;

import quince.MoreObjects;
import quince.Preconditions;

import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.StretchedGridLayoutManager;
import tv.velbedex.content.Content;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.ListQueryError;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.ve.ViewingExperience;

abstract class ContentListBase<T extends ContentListAdapterBase> extends Fragment implements OnItemClickListener<DisplayedContent>, ContentListAdapterBase.AdapterStateListener {
    protected static final String KEY_LIST_QUERY = "list_query";
    protected static final String KEY_LAYOUT_RES_ID = "layout_res_id";
    protected static final String KEY_MIN_ITEM_WIDTH_RES_ID = "min_item_width_res_id";

    T adapter;
    private View emptyView;
    private View errorView;
    private RecyclerView recyclerView;
    @Nullable
    private ListQueryError listQueryError;


    /**
     * Stores the query and resource ids in the caller's bundle, or in a new one when args is null,
     * so extra entries put there by the caller are kept. A null listParam fails here rather than
     * later in createAdapter.
     */
    void setArguments(ListParam listParam, int layoutResId, int minItemWidthResId, @Nullable Bundle args) {
        args = MoreObjects.firstNonNull(args, new Bundle());

        args.putSerializable(KEY_LIST_QUERY, Preconditions.checkNotNull(listParam));
        args.putSerializable(KEY_LAYOUT_RES_ID, layoutResId);
        args.putSerializable(KEY_MIN_ITEM_WIDTH_RES_ID, minItemWidthResId);

        setArguments(args);
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // The layout id must have been stored by setArguments; a missing entry reads as 0.
        return inflater.inflate(getArguments().getInt(KEY_LAYOUT_RES_ID),parent,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = view.findViewById(R.id.emptyview);

        errorView = view.findViewById(R.id.error_view);
        // The error view starts hidden and only onError shows it.
        errorView.setVisibility(View.GONE);
        errorView.findViewById(R.id.error_retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.content);

        final int minItemWidthResId = getArguments().getInt(KEY_MIN_ITEM_WIDTH_RES_ID);
        // Converts the dimension resource to pixels so the grid can work out how many columns of
        // at least this width fit across.
        final int minItemWidthPx = getResources().getDimensionPixelSize(minItemWidthResId);
        recyclerView.setLayoutManager(new StretchedGridLayoutManager(minItemWidthPx));

        // The adapter is created after every view is looked up, because it may report state
        // through the listener methods that touch those views.
        adapter = createAdapter(getArguments());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Both dragging and settling count as scrolling; only the idle state lets the
                // adapter apply updates again.
                handleScrolling(newState !=RecyclerView.SCROLL_STATE_IDLE);
            }
        });
    }

    private void handleScrolling(boolean scrolling) {
        if(scrolling){
            adapter.blockUpdates();
        }else{
            adapter.allowUpdates();
        }
    }

    @Override
    public void onItemClicked(DisplayedContent content) {
        // Stops here when the network check reports that it interrupted the action and warned the
        // user.
        if (DI.getComponent().getNetworkStateReceiver().breakAndWarnIfNetRequired((getView()))) return;
        // Only channels and videos open playback; clicks on any other content type are ignored.
        switch (content.type) {
            case Channel:
            case Video:
                startWithContent(Content.from(content.asContent()).asDescriptor());
                break;
        }
    }
    protected void startWithContent(ContentDescriptor contentDescriptor){
        ViewingExperience ve = getActivity() instanceof ViewingExperience ? (ViewingExperience) getActivity() : null;
        // Opens a new viewing activity unless the host activity is already a viewing experience
        // showing this same content. With any other host the comparison is against null, so the
        // activity starts.
        if(!contentDescriptor.equals(ve == null ? null : ve.getContent())){
            startActivity(ViewingExperience.createIntent(getContext(), contentDescriptor));
        }
    }

    @Override
    public void onEmptyStateChanged(boolean isEmpty) {
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(ListQueryError e) {
        listQueryError = e;
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onErrorCleared() {
        listQueryError = null;
        errorView.setVisibility(View.GONE);


    }

    @Override
    public boolean isComputingLayout() {
        // Lets the adapter ask whether the list is in a layout pass before it changes its data.
        return recyclerView.isComputingLayout();
    }

    @Override
    public void onDestroyView() {
        // The adapter is released before the view goes away so it stops calling back into views
        // that no longer exist.
        adapter.destroy();
        super.onDestroyView();
    }

    public void retry(){
        if(listQueryError != null){
            reloadData();
        }
    }

    protected abstract T createAdapter(Bundle bundle);
    protected abstract void reloadData();
}
