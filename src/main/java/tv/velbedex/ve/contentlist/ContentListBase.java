/*
 * Fragment base shared by the content lists. Its arguments carry the list query, layout and
 * minimum item width, and onViewCreated finds the views, builds the adapter through createAdapter
 * and wires the grid, scroll blocking and the retry button. It implements the adapter's state
 * listener to toggle the empty and error views. A click on a channel or video starts the viewing
 * experience unless that content is already active. Subclasses find their own views before calling
 * super.onViewCreated, because adapter creation there can already call onLoadingStopped.
 */
package tv.velbedex.ve.contentlist;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import quince.MoreObjects;
import quince.Preconditions;

import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.StretchedGridLayoutManager;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.ListQueryError;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.ViewingExperience;
import tv.velbedex.ve.content.Content;
import tv.velbedex.ve.di.DI;

/**
 * Contains the common handling of the lists.
 */
abstract class ContentListBase<T extends ContentListAdapterBase> extends Fragment implements OnItemClickListener<DisplayedContent>,
        ContentListAdapterBase.AdapterStateListener {

    /**
     * Argument keys read back in onCreateView, onViewCreated and the subclasses' createAdapter.
     */
    protected static final String KEY_LIST_QUERY = "list_query";
    protected static final String KEY_LAYOUT_RES_ID = "layout_res_id";
    protected static final String KEY_MIN_ITEM_WIDTH_RES_ID = "min_item_width_res_id";

    T adapter;
    private View emptyView;
    private View errorView;
    private ListQueryError listQueryError;
    private RecyclerView recyclerView;

    void setArguments(ListParam params, int layout, int minItemWidthDimensionId, Bundle arguments) {
        // A caller's bundle is extended with the three shared keys, so subclass extras survive;
        // without one a fresh bundle is used. The query must be non-null.
        arguments = MoreObjects.firstNonNull(arguments, new Bundle());

        arguments.putSerializable(KEY_LIST_QUERY, Preconditions.checkNotNull(params));
        arguments.putSerializable(KEY_LAYOUT_RES_ID, layout);
        arguments.putSerializable(KEY_MIN_ITEM_WIDTH_RES_ID, minItemWidthDimensionId);
        super.setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout resource stored by setArguments; passing false leaves attaching the
        // view to the fragment.
        return inflater.inflate(getArguments().getInt(KEY_LAYOUT_RES_ID), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = view.findViewById(R.id.emptyview);

        errorView = view.findViewById(R.id.error_view);
        // The error view starts hidden; its retry button reloads only while an error is recorded.
        errorView.setVisibility(View.GONE);
        errorView.findViewById(R.id.error_retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.content);

        final int minItemWidthResId = getArguments().getInt(KEY_MIN_ITEM_WIDTH_RES_ID);
        // Converts the dimension resource to pixels and hands it to the grid layout manager as the
        // minimum item width.
        final int minItemWidth = getResources().getDimensionPixelSize(minItemWidthResId);
        recyclerView.setLayoutManager(new StretchedGridLayoutManager(minItemWidth));

        // Created after the views are found, since the adapter reports empty and loading state to
        // them.
        adapter = createAdapter(getArguments());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any non-idle state, dragging or settling, counts as scrolling and holds back
                // data set refreshes until the list is idle.
                handleScrolling(newState != RecyclerView.SCROLL_STATE_IDLE);
            }
        });
    }

    private void handleScrolling(boolean isScrolling) {
        // data set changes are held back while the list is scrolling
        if (isScrolling) {
            adapter.blockUpdates();
        } else {
            adapter.allowUpdates();
        }
    }

    protected abstract T createAdapter(Bundle arguments);

    @Override
    public void onItemClicked(DisplayedContent item) {
        // When breakAndWarnIfNetRequired returns true the click stops; item types other than
        // Channel and Video, such as events, are ignored.
        if (!DI.getComponent().getNetworkStateReceiver().breakAndWarnIfNetRequired(getView())) {
            switch (item.type) {
                case Channel:
                case Video:
                    // Converts the item through Content into a LIVE or RECORDED descriptor.
                    startWithContent(Content.from(item.asContent()).asDescriptor());
                    break;

                default:
                    break;
            }
        }
    }

    protected void startWithContent(ContentDescriptor descriptor) {
        ContentDescriptor activeContent =
                (getActivity() instanceof ViewingExperience) ? ((ViewingExperience) getActivity()).getContent() : null;

        // Skips relaunching when the hosting ViewingExperience already shows this content. Other
        // hosts pass null, which by the equals contract never matches, so they always launch.
        if (!descriptor.equals(activeContent)) {
            startActivity(ViewingExperience.createIntent(getContext(), descriptor));
        }
    }

    @MainThread
    @Override
    public void onEmptyStateChanged(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @MainThread
    @Override
    public void onError(ListQueryError errorData) {
        // The error is kept so that retry knows a reload is warranted.
        listQueryError = errorData;
        errorView.setVisibility(View.VISIBLE);
    }

    @MainThread
    @Override
    public void onErrorCleared() {
        listQueryError = null;
        errorView.setVisibility(View.GONE);
    }

    @Override
    public boolean isComputingLayout() {
        return recyclerView.isComputingLayout();
    }

    @Override
    public void onDestroyView() {
        // Lets the adapter release its data source before the view is torn down;
        // ContentListAdapter unregisters from the list service here.
        adapter.destroy();
        super.onDestroyView();
    }

    public void retry() {
        // Without a recorded error, the retry button does nothing.
        if (listQueryError != null) {
            reloadData();
        }
    }

    protected abstract void reloadData();
}
