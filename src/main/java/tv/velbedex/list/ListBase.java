package tv.velbedex.list;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexFragmentCompat;
import tv.velbedex.list.adapter.ItemViewAdapter;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;
import tv.velbedex.list.dataset.DataSet;
import tv.velbedex.list.provider.GatewayProvider;
import tv.velbedex.list.utils.ListStateManager;
import tv.velbedex.list.view.ItemView;
import tv.velbedex.velbedex.DI;

/**
 * Paged list fragment. Subclasses supply the adapter, its provider and the handling of item
 * clicks.
 */
public abstract class ListBase<T, V extends ItemView<T>, A extends ItemViewAdapter<T, V>> extends VelbedexFragmentCompat implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, VelbedexBaseAdapter.ListStateCallback {
    /** Whether the adapter may be resumed. */
    private boolean started;

    /** Adapter for the content. */
    private A adapter;
    /** ListStateManager is in charge of changing the content of the screen based on the state of the adapter. */
    private ListStateManager stateManager;

    /** Set on touch scroll and cleared by every scroll callback.
     * A fling that arrives while it is still set does not keep the UI busy. */
    private boolean fakeFling;
    
    /** Listener notified of adapter state changes. */
    private VelbedexBaseAdapter.ListStateCallback listStateListener;

    /** Last known state of the adapter. */
    private VelbedexBaseAdapter.ListState listState = VelbedexBaseAdapter.ListState.EMPTY;
    
    /** Ensure the arguments of the fragment exist, and return them. */
    public Bundle ensureArguments() {
		Bundle args = getArguments();
		if(args==null){
			args = new Bundle();
			setArguments(args);
		}
		return args;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter exists only from onCreate on; getProvider, startAdapter and
        // notifyProviderChanged tolerate its absence before that.
        adapter = createAdapter(getActivity(), this);
        adapter.setParameters(createProvider(), new DataSet<T>());
    }
    
    /** Sets some elements of the View up -
     * Most notably, ListStateManager is setup with the adapter.
     * And the adapter is set on the list view. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void setup(View loading, View error, View empty, View list, Button retryButton) {
        // A fragment that has gone through setup resumes its adapter in onResume without waiting
        // for startAdapter.
        started = true;

        stateManager = new ListStateManager(loading, error, empty);
        stateManager.setAdapter(adapter);

        ((AdapterView) list).setAdapter(adapter);
        ((AbsListView) list).setOnItemClickListener(this);
        ((AbsListView) list).setOnScrollListener(this);
        
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyProviderChanged();
            }
        });
    }
    
    @Override
    public void onResume() {
    	// Until started, the adapter stays paused; EventGuideFragment starts it when the tab first
    	// becomes visible.
    	if(started) adapter.resume();
    	super.onResume();
    }

    @Override
    public void onPause() {
        // The busy flag is cleared so a pause during a scroll does not leave the adapter busy.
        adapter.setUIBusy(false);
        adapter.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adapter.destroy();
        super.onDestroy();
    }
    
    public void refresh() {
    	adapter.reset();
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        fakeFling = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            adapter.setUIBusy(false);
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            fakeFling = true;
            adapter.setUIBusy(true);
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            // No scroll callback since the touch scroll: not a real fling
            if (fakeFling) {
                adapter.setUIBusy(false);
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onDestroyView() {
        // Assumes setup ran while the view was created.
        stateManager.shutdown();
        super.onDestroyView();
    }
    
    @Override
    public void onListStateChanged(VelbedexBaseAdapter.ListState state) {
        // Notify state manager and possibly listener ( cached in listState variable )
        listState = state;
        // Null until setup runs; the state is still cached and forwarded.
        if (stateManager != null) {
        	stateManager.onListStateChanged(state);
        }
        notifyListener();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Reports the clicked position together with the current item count.
    	DI.getComponent().analytics().discoveryClick(position, adapter.getCount());
        onItemClick(adapter.getItem(position));
    }
    
    public void setUIBusy(boolean uiBusy) {
        adapter.setUIBusy(uiBusy);
    }
    
    public void setListStateListener(VelbedexBaseAdapter.ListStateCallback listener) {
        listStateListener = listener;
        // A new listener is told the last known state immediately.
        notifyListener(listener);
    }
    
    private void notifyListener() {
        notifyListener(listStateListener);
    }
    
    private void notifyListener(VelbedexBaseAdapter.ListStateCallback listener) {
        if (listener != null)
            listener.onListStateChanged(listState);
    }
    
    public final GatewayProvider<T> getProvider() {
    	return adapter != null ? adapter.getProvider() : null;
    }

    abstract public A createAdapter(Context activity, VelbedexBaseAdapter.ListStateCallback listStateListener);
    abstract public GatewayProvider<T> createProvider();
   	abstract public void onItemClick(T item);

    public void startAdapter() {
    	// Set even without an adapter, so onResume resumes it once one exists.
    	started = true;
    	if (adapter != null) {
    		adapter.resume();
    	}
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public void notifyProviderChanged() {
        // A reset reloads from the provider; it does nothing before onCreate.
        if (adapter != null)
            adapter.reset();
    }
    
    @Override
    public void setState(InstanceState state) {
    }

    @Override
    public InstanceState getState() {
        return null;
    }

    /** Ensure that the item is updated within the adapter. */
    protected void updateItem(T remoItem) {
        adapter.updateItem(remoItem);
    }

    /** Ensure that the item is removed within the adapter. */
    protected void removeItem(T remoItem) {
        adapter.removeItem(remoItem);
    }

}
