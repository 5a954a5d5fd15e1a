/*
 * Abstract phone list fragment that shows channels from a PhoneChannelListAdapter, loaded from
 * search parameters that each subclass builds, with loading, empty and error indicators and a
 * status footer. setSearchParameters creates the adapter on its first call, and several lifecycle
 * methods use listAdapter without a null check, so it must run before the view is built. The
 * adapter reports progress through onListStateChanged, which posts a message to the Handler made
 * in onAttach. That handler turns the state into visibility flags kept in a retained
 * InstanceState, and refreshIndicators applies them to whichever views exist. Opening a
 * quick-action popup stores its channel in qaChannel, and the popup's selection callbacks act on
 * it.
 */
package tv.velbedex.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexListFragmentCompat;
import tv.velbedex.android.Utils;
import tv.velbedex.channel.Channel;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.list.view.FooterListitemView;
import tv.velbedex.qt.QuickActionPopupHelper;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.PhoneVideoDetails;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.UFragPagerAdapter;

public abstract class PhoneListFragmentBase<C extends Channel> extends VelbedexListFragmentCompat implements
        PhoneChannelListAdapter.ListStateCallback, QuickActionStarter, QuickActionPopupHelper.OnQuickActionSelectedListener,
        UFragPagerAdapter.OnVisibilityChangedListener
{
    private static final Logger logger = LoggerFactory.getLogger(PhoneListFragmentBase.class);
    /**
     * Argument key for the quick-action flag; the no-arg constructor and setSearchParameters read
     * it back, so the flag survives re-creation through the arguments bundle.
     */
    private static final String KEY_SHOW_QUICK_ACTION = "KEY_SHOW_QUICK_ACTION";

    private final boolean showQuickAction;

    /**
     * Set true by setSearchParameters and cleared by listLoadFinished once the adapter reports a
     * state other than INITIALIZING; isLoading exposes it.
     */
    private boolean loadingInProgress = false;
    /**
     * Whether the adapter should start loading when the list is attached in onActivityCreated;
     * subclasses also use it to pick the empty-list text.
     */
    protected boolean isStarted = false;
    SearchParameters<?> searchParams;

    private static final int MSG_LIST_STATE_CHANGED = 1000;

    FooterListitemView footer;
    ListView listView;
    View emptyIndicator;
    View loadingIndicator;
    View errorIndicator;
    /**
     * Indicator flags live in this object rather than on the views, so getState and setState can
     * carry them across view re-creation and refreshIndicators can re-apply them.
     */
    PhoneListFragmentBaseState state = new PhoneListFragmentBaseState();
    private PhoneChannelListAdapter<C> listAdapter;
    private QuickActionPopupHelper popupMenu;
    /**
     * Created in onAttach with the no-argument Handler constructor, so it is bound to the looper
     * of the thread that attaches the fragment, and state changes are applied there.
     */
    Handler stateChangedHandler;

    /**
     * Channel whose quick-action popup was opened last; the share, details and follow callbacks
     * all act on this value.
     */
    C qaChannel;
    OnListFragmentChangedListener mListFragmentChangedListener;

    // redraws the list items if an adapter is present
    Runnable refreshItemViews = new Runnable() {
        @Override
        public void run() {
            if (listAdapter != null) {
                listAdapter.onChanged();
            }
        }
    };

    /**
     * Four independent flags, all false until the adapter reports its first state; changeListState
     * resets them before setting any.
     */
    static class PhoneListFragmentBaseState extends InstanceState {
        boolean emptyIndicatorVisible = false;
        boolean loadingIndicatorVisible = false;
        boolean errorIndicatorVisible = false;
        boolean footerVisible = false;
    };

    private PhoneListFragmentBase<C>.ScrollListener scrollListener;

    /**
     * Marks the adapter busy while the list is flung or dragged and not busy once scrolling goes
     * idle; other scroll states leave the flag unchanged.
     */
    class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                listAdapter.setUIBusy(false);
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                listAdapter.setUIBusy(true);
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                listAdapter.setUIBusy(true);
                break;
            default:
                break;
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Falls back to showing quick actions when there are no arguments; setSearchParameters reads
     * the argument again when it builds the adapter.
     */
    public PhoneListFragmentBase() {
        Bundle args = getArguments();
        showQuickAction = args != null ? args.getBoolean(KEY_SHOW_QUICK_ACTION, true) : true;
    }

    public PhoneListFragmentBase(boolean ShowQuickAction) {
        // The flag is also put into the arguments, so it can be read back when the fragment is
        // recreated.
        showQuickAction = ShowQuickAction;
        Bundle args = new Bundle();
        args.putBoolean(KEY_SHOW_QUICK_ACTION, showQuickAction);
        setArguments(args);
    }

    protected abstract boolean isLoginSensitive();

    /**
     * Read once, in onAttach, to set the footer's empty text, so the result depends on isStarted
     * at attach time.
     */
    protected abstract String getEmptyString();
    
    public SearchParameters<?> getSearchParameters() {
        return searchParams;
    }

    /**
     * Requires the adapter, so setSearchParameters must have been called first.
     */
    public void start() {
        listAdapter.start();
    }

    /**
     * Builds the parameters through the subclass and records whether loading should start. The
     * first call creates the adapter, passing this fragment as both the list-state callback and
     * the quick-action starter; later calls hand the new parameters to the existing adapter.
     */
    public void setSearchParameters(FilterType filter, Category category, String searchText, boolean start) {
        searchParams = getDetailedSearchParameters(filter, category, searchText);
        loadingInProgress = true;
        isStarted = start;
        if (listAdapter != null) {
            listAdapter.setSearchParameters(searchParams);
        } else {
            Bundle args = getArguments();
            // The argument wins when present; otherwise the value fixed in the constructor is
            // used.
            boolean quickAction = args != null ? args.getBoolean(KEY_SHOW_QUICK_ACTION, showQuickAction) : showQuickAction;
            listAdapter = new PhoneChannelListAdapter<C>(getAppContext(), searchParams, this, this, quickAction);
        }
    }

    protected abstract SearchParameters<?> getDetailedSearchParameters(FilterType filter, Category category, String searchText);

     @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

         
         
        // The footer is inflated here without a parent because the ListView it joins only exists
        // from onActivityCreated onward; it has to exist before any state message reaches
        // refreshIndicators.
        LayoutInflater inflater = LayoutInflater.from(getAppContext());
        footer = (FooterListitemView) inflater.inflate(R.layout.listitem_footer, null);
        footer.setEmptyListText(getEmptyString());
        
        stateChangedHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_LIST_STATE_CHANGED:
                    changeListState((PhoneChannelListAdapter.ListState) msg.obj);
                    break;
                }
            }

            // Clears all flags, then sets those that match the new state. For example,
            // NETWORK_ERROR shows only the error view, ends loading and notifies the listener,
            // while INITIALIZING shows only the loading view and does not end loading. Any other
            // state hides everything.
            private void changeListState(PhoneChannelListAdapter.ListState theState) {
                state.emptyIndicatorVisible = false;
                state.loadingIndicatorVisible = false;
                state.errorIndicatorVisible = false;
                state.footerVisible = false;

                switch (theState) {
                case INITIALIZING:
                    state.loadingIndicatorVisible = true;
                    break;
                case EMPTY:
                    state.emptyIndicatorVisible = true;
                    listLoadFinished();
                    break;
                case LOADING_MORE:
                    listLoadFinished();
                    state.footerVisible = true;
                    // The footer receives LOADING_MORE or ENDOFLIST so it can switch its own
                    // display between the two.
                    footer.setState(theState);
                    break;
                case ENDOFLIST:
                    listLoadFinished();
                    state.footerVisible = true;
                    footer.setState(theState);
                    break;
                case NETWORK_ERROR:
                    listLoadFinished();
                    state.errorIndicatorVisible = true;
                    break;

                default:
                    break;
                }

                refreshIndicators();
            }

        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its adapter, parameters and state across configuration
        // changes; the attach and view callbacks run again for the new activity, but onCreate and
        // onDestroy do not.
        setRetainInstance(true);
    }

    /**
     * The footer always exists after onAttach, but the other views appear only after onCreateView
     * and the list only after onActivityCreated, so each is null-checked. It is also called at the
     * end of onActivityCreated to re-apply the stored flags to fresh views.
     */
    private void refreshIndicators() {
        footer.setVisibility(state.footerVisible ? View.VISIBLE : View.GONE);
        if (listView != null) {
            listView.setFooterDividersEnabled(state.footerVisible);
        }

        if (emptyIndicator != null) {
            emptyIndicator.setVisibility(state.emptyIndicatorVisible ? View.VISIBLE : View.GONE);
        }
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(state.loadingIndicatorVisible ? View.VISIBLE : View.GONE);
        }
        if (errorIndicator != null) {
            errorIndicator.setVisibility(state.errorIndicatorVisible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * callback method to notify that the filling list has been finished.
     */
    private void listLoadFinished() {
        // Called for every state change after INITIALIZING, so the listener can be notified
        // several times for one load, for example once for each LOADING_MORE.
        loadingInProgress = false;
        if (mListFragmentChangedListener != null) {
            mListFragmentChangedListener.onListLoadFinished(this);
        }
    }

    /**
     * checks if the fragment is currently loading something
     * 
     * @return if the fragment is currently loading something
     */
    public boolean isLoading() {
        return loadingInProgress;
    }
    
    /**
     * Subclasses may override this, but the layout's root must be a RelativeLayout that contains
     * the loading, empty and error indicators and the retry button, because onCreateView casts the
     * root and uses the button without a check.
     */
    protected int getLayoutId(){
        return R.layout.phone_channellist;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout root = (RelativeLayout) inflater.inflate(getLayoutId(), container, false);

        loadingIndicator = root.findViewById(R.id.loading_indicator);
        emptyIndicator = root.findViewById(R.id.empty_indicator);
        errorIndicator = root.findViewById(R.id.error_indicator);
        Button btn = (Button) root.findViewById(R.id.btn_retry);
        // Retry marks the list as started and resubmits the current parameters to the adapter.
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isStarted = true;
                listAdapter.setSearchParameters(searchParams);
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // A new popup is bound to each activity that the retained fragment is attached to.
        popupMenu = new QuickActionPopupHelper(getActivity(), this);
        listView = getListView();
        listView.setTextFilterEnabled(false);
        
        scrollListener = new ScrollListener();
        listView.setOnScrollListener(scrollListener);
        // The footer is added as a selectable footer view, which the ListView places after the
        // adapter's items.
        listView.addFooterView(footer, null, true);
        
        
        // Only starts loading if the last setSearchParameters call asked for it; otherwise start
        // must be called later.
        if (isStarted) {
            listAdapter.start();
        }
        setListAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits at the position equal to the item count. With 10 channels, a tap
                // on position 10 is the footer and is ignored.
                if (position < listAdapter.getCount()) {


                    DI.getComponent().analytics().discoveryClick(position, listAdapter.getCount());

                    C channel = listAdapter.getItem(position);
                    PhoneListFragmentBase.this.onItemClick(parent, view, position, id, channel);
                }
            }
        });
        
        refreshIndicators();
    }

    @Override
    public void onPause() {
        // Closes any open popup and clears the busy flag, which otherwise is cleared only when
        // scrolling goes idle or the tab becomes hidden.
        popupMenu.dismiss();
        super.onPause();
        listAdapter.setUIBusy(false);
    }

    /**
     * By default a tap opens the player screen chosen by the app's dispatch table; subclasses
     * override this to open other screens.
     */
    void onItemClick(AdapterView<?> parent, View view, int position, long id, C channel) {
        startActivity(getVelbedexApp().getActivityDispatchTable().selectPlayerScreen(channel));
    }

    @Override
    public void onListStateChanged(PhoneChannelListAdapter.ListState newState) {
        // The adapter may call this from any thread; the state is applied later, in order, on the
        // handler's thread.
        stateChangedHandler.sendMessage(stateChangedHandler.obtainMessage(MSG_LIST_STATE_CHANGED, newState));
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs only on final destruction, not on
        // configuration changes.
        listAdapter.shutdown();
        super.onDestroy();
    }

    @Override
    public void onQuickActionsClick(ImageView view, Channel ch) {
        
        // Kept for the later popup callbacks; the popup is anchored on the tapped view.
        qaChannel = (C) ch;
        
        popupMenu.inflateMenu(view, ch);
        popupMenu.show();
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode){
        // Request code 4 is the one onDetailsQuickAction uses. Only UPCOMING or LIVE channels
        // take the new follow state and trigger a redraw.
        case 4:
            // The channel is looked up in the current list. If the follow extra is missing, the
            // channel keeps its current value; other request codes are ignored.
            if(resultCode == Activity.RESULT_OK && data.hasExtra("updated-channel-id")){
                long updatedChannelID = data.getLongExtra("updated-channel-id", 0L);
                Channel updateChannel = listAdapter.getChannelById(updatedChannelID);
                if(updateChannel != null){
                    switch(updateChannel.type){
                    case UPCOMING:
                    case LIVE:
                        updateChannel.isFollowed = data.getBooleanExtra("new-follow-value", updateChannel.isFollowed);
                        listAdapter.onChanged();
                        break;
                    }
                }
            }
            break;
        }
    }
    
    @Override
    public void onShareQuickAction() {
        Utils.shareChannel(getActivity(), qaChannel);
    }

    @Override
    public void onAttendQuickAction() {
        onFollowQuickAction();
    }

    @Override
    public void onUnattendQuickAction() {
        onUnfollowQuickAction();
    }

    @Override
    public void onDetailsQuickAction() {
        // Request code 4 routes the details screen's result back to the case 4 branch of
        // onActivityResult.
        startActivityForResult(PhoneVideoDetails.createIntent(getAppContext(), qaChannel), 4);
    }
    
    /**
     * Replaces the parameters as given, without building them through the subclass or changing
     * isStarted or the loading flag; it needs the adapter to exist.
     */
    public void reloadData(SearchParameters<?> param) {
        searchParams = param;
        listAdapter.setSearchParameters(searchParams);
    }
    
    public boolean hasAdapter() {
        return listAdapter != null;
    }
    
    @Override
    public void onVisibilityChanged(boolean visible) {
        // A hidden tab cannot be scrolling, so its busy flag is cleared.
        if (!visible) {
            listAdapter.setUIBusy(false);
        }
    }
    
    /**
     * remove a channel from the list
     * 
     * @param id the id of the channel
     * @return the index of the removed channel, or -1 without an adapter
     */
    public int removeChannelByID(long id)
    {
        return listAdapter != null ? listAdapter.removeChannelByID(id) :-1; 
    }
    
    public void updateChannel(C channel)
    {
        // Without an adapter the update is dropped.
        if (listAdapter != null) {
            listAdapter.updateChannel(channel);
        }
    }
    
    @Override
    public void setState(InstanceState state)
    {
        // The argument must be a PhoneListFragmentBaseState; the views show the new flags only
        // when refreshIndicators runs next.
        this.state = (PhoneListFragmentBaseState)state;
    }
    
    @Override
    public InstanceState getState()
    {
        return this.state;
    }
    
    public static interface OnListFragmentChangedListener{
        void onListLoadFinished(Fragment fragment);
    }


    /**
     * Only one listener is held; a new one replaces the old, and null turns notification off.
     */
    public void setListFragmentListener(OnListFragmentChangedListener listener){
        mListFragmentChangedListener = listener;
    }

}
