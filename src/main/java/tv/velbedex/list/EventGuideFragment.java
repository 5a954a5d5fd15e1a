/*
 * Shows a set of event lists as pages of a ViewPager, with action-bar tabs when there is more than
 * one. The tab descriptors arrive serialized in the arguments; onCreate builds one TabData per
 * descriptor, and onCreateView builds the tabs and pager pages from the same list, so tab, page
 * and TabData index all match. When the pager reports a new visible page, the fragment wires that
 * ListBase's state callback, starts its adapter once, and pushes the current category, search text
 * and login session into it. The refresh menu item reloads the active page, and a LOADING list
 * state turns the item into a spinning icon.
 */
package tv.velbedex.list;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexFragmentCompat;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;
import tv.velbedex.list.provider.ChannelProvider;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.UFragPagerAdapter;

/**
 * Fragment showing a {@link ActionBar} with tab navigation.
 * Each tab contains a different result of a search with different {@link tv.velbedex.list.searchparams.SearchParameters}. Resulting events are shown as a list.
 */
public class EventGuideFragment extends VelbedexFragmentCompat implements ActionBar.TabListener,
        VelbedexBaseAdapter.ListStateCallback, LoginState.LoginStateListener,
        UFragPagerAdapter.OnVisibleFragmentChangedListener {

    private static final Logger logger = LoggerFactory.getLogger(EventGuideFragment.class);

    private final LoginState loginState;
    
    private Handler uiHandler;
    private ActionBar mActionBar;

    private ArrayList<TabFragmentDescriptor> mFragmentInstantiationParams;
    
    private UFragPagerAdapter mAdapter;
    private ArrayList<ActionBar.Tab> mTabs = new ArrayList<ActionBar.Tab>();
    private ArrayList<TabFragmentDescriptor.TabFragmentSupplier<?>> fragmentSuppliers = new ArrayList<TabFragmentDescriptor.TabFragmentSupplier<?>>();
    
    private ViewPager mPager;

    private ListBase<?,?,?> currentVisibleFragment;
    
    /**
     * Per-tab bookkeeping, indexed by pager position; loggedIn caches the login state that the
     * tab's provider last received.
     */
    static class TabData {
        boolean loggedIn;
        boolean loginSensitive;
        boolean refreshNeeded;
        long lastRefresh;
        boolean adapterStarted; 
    }
    
    TabData[] data;
    private Category mCategory;
    private String mSearchText;
    private boolean needsTitleUpdateOnCategoryChange;

	private Animation refreshAnim;

	private MenuItem refreshMenuItem;

	public EventGuideFragment() {
		super();
		loginState = DI.getComponent().loginState();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps the descriptors, TabData and current category across
		// activity recreation.
		setRetainInstance(true);
		setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();

        mFragmentInstantiationParams = getFragmentArguments();
        // Category and search text start from the first descriptor, so an empty tab list fails
        // here with IndexOutOfBoundsException.
        mCategory = mFragmentInstantiationParams.get(0).getCategory();
        mSearchText = mFragmentInstantiationParams.get(0).getSearchText();
        data = new TabData[mFragmentInstantiationParams.size()];
        
        for (int i = 0; i < mFragmentInstantiationParams.size(); i++) {
            TabData d = new TabData();
	        // Every tab starts with the current login state, so updateSessionData only acts on
	        // changes after creation.
	        d.loggedIn = loginState.isLoggedIn();
	        d.loginSensitive = mFragmentInstantiationParams.get(i).isLoginSensitive();
	        data[i] = d;
	        fragmentSuppliers.add(mFragmentInstantiationParams.get(i).supplier);
        }
        
        refreshAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_infinite_360);

        new StringBuilder("Created EventGuideFragment ").append(this.toString());
    }
    
    @SuppressWarnings("unchecked")
	protected ArrayList<TabFragmentDescriptor> getFragmentArguments() {
        Bundle args = getArguments();
        Serializable tabModelArray = args == null ? null : args.getSerializable(KEY_SEARCH_PARAMS);
        Preconditions.checkNotNull(tabModelArray, "EventGuideFragment does not work without arguments.");
        
        needsTitleUpdateOnCategoryChange = args.getBoolean(KEY_NEEDS_TITLE_UPDATE);
        
        return (ArrayList<TabFragmentDescriptor>) tabModelArray;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event_guide, container, false);

        mPager = (ViewPager) v.findViewById(R.id.pager);
        initViewPager();
        return v;
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		refreshMenuItem = menu.add(0, R.id.menu_refresh, 1, R.string.menu_refresh);
		refreshMenuItem.setIcon(R.drawable.ic_action_refresh);
		MenuItemCompat.setShowAsAction(refreshMenuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int itemId = item.getItemId();
		if (itemId == refreshMenuItem.getItemId()) {
			reloadActiveTab();
			ret = true;
		}
		else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	protected void initViewPager() {
        // Needs an AppCompatActivity host with a support action bar.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mAdapter = new UFragPagerAdapter(getChildFragmentManager(), this);
        
        // Clearing first avoids duplicate tabs when the view is rebuilt for this retained
        // instance.
        mTabs.clear();
    	for (int i = 0; i < mFragmentInstantiationParams.size(); i++) {
    		mTabs.add(mActionBar.newTab()
    				.setText(mFragmentInstantiationParams.get(i).name)
    				.setTabListener(this));
            mAdapter.addFragmentDescriptor(fragmentSuppliers.get(i), mFragmentInstantiationParams.get(i).name);
    	}
		
        mPager.setAdapter(mAdapter);
        // With three descriptors, three tabs are added in tab mode; with one, no tab is added and
        // standard mode is used.
        if (mTabs.size() > 1) {
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            for (ActionBar.Tab tab : mTabs) {
                mActionBar.addTab(tab);
            }
        } else {
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
	}

    protected void syncSelectedNavigationItem(int position) {
    	// Only tab mode has navigation items, so a single-page guide skips selection.
    	int navigationMode = mActionBar.getNavigationMode();
    	if (navigationMode == ActionBar.NAVIGATION_MODE_TABS) {
    		mActionBar.setSelectedNavigationItem(position);
    	}
	}
    
	/**
	 * Starts each tab's adapter at most once, the first time it becomes visible, and stamps that
	 * moment as its last refresh. It relies on currentVisibleFragment already pointing at the page
	 * for getActiveTab.
	 */
	private void ensureAdapterStartedOnVisibleFragment() {
		int currentTab = getActiveTab();
    	if (!data[currentTab].adapterStarted) {
    		data[currentTab].adapterStarted = true;
    		data[currentTab].lastRefresh = SystemClock.elapsedRealtime();
    		data[currentTab].refreshNeeded = false;
	        currentVisibleFragment.startAdapter();
    	}
    }
    
	private void reloadActiveTab() {
        // Resets the visible list's adapter so it reloads from its provider.
        currentVisibleFragment.notifyProviderChanged();
        data[getActiveTab()].lastRefresh = SystemClock.elapsedRealtime();
        data[getActiveTab()].refreshNeeded = false;
	}
    
	private int getActiveTab() {
		return mPager.getCurrentItem();
	}
	    
    private void updateCategory() {
        if (currentVisibleFragment != null
                && mFragmentInstantiationParams.get(getActiveTab()).updateCategory(currentVisibleFragment, mCategory)) {
            reloadActiveTab();
            updateTitleIfNeeded();
        }
    }
    
    private void updateSearchText() {
    	if (currentVisibleFragment != null
    			&& mFragmentInstantiationParams.get(getActiveTab()).updateSearchText(mSearchText)) {
    		reloadActiveTab();
    	}
    }

    private void updateSessionData() {
    	// Acts only on the visible tab. Other tabs keep their old flag and catch up when they
    	// become visible.
    	if (loginState.isLoggedIn() != data[getActiveTab()].loggedIn) {
    		if (currentVisibleFragment != null) {
		    	data[getActiveTab()].loggedIn = loginState.isLoggedIn();
		    	BroadcasterSession session = getSession();
		    	((ChannelProvider) currentVisibleFragment.getProvider()).setSessionData(session.getSessionId(), session.getUsername());
		    	// A tab whose adapter has not started gets no reload here, since its first start
		    	// loads with the new session anyway.
		    	if (data[getActiveTab()].adapterStarted && data[getActiveTab()].loginSensitive) {
		        	// Posting defers the reload until the current call, for example
		        	// onVisibleFragmentChanged, has returned.
		        	uiHandler.post(new Runnable() {
		                @Override
		                public void run() {
		                    reloadActiveTab();
		                }
		            });
		    	}
    		}
    	}
    }
    
    public void setCategory(Category category) {
        // The value is kept even when no page is visible yet, and is applied in
        // onVisibleFragmentChanged.
        mCategory = category;
        updateCategory();
    }
    
    public void setSearchText(String text) {
    	mSearchText = text;
    	updateSearchText();
    }
    
    @Override
    public void setState(InstanceState state) {
    }

    @Override
    public InstanceState getState() {
        return null;
    }

    @Override
    public void onLoginStateChanged(boolean loggedIn, RemoteUser user) {
        updateSessionData();
    }

    private boolean inProgress = false;

    @Override
    public void onListStateChanged(final VelbedexBaseAdapter.ListState state) {
        // Posted to the handler made in onCreate, so the menu item is changed on that thread. Any
        // state other than LOADING stops the spinner.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
            	if (state == VelbedexBaseAdapter.ListState.LOADING) {
            		setProgress(true);
            	} else {
            		setProgress(false);
            	}
            }
        });
    }
    
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The pager then reports the page change through onVisibleFragmentChanged, which does the
        // per-tab work.
        mPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        //no-op
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        //no-op
    }

	@Override
	public void onVisibleFragmentChanged(int position, UFragPagerAdapter.FragmentDescriptor<? extends Fragment> descriptor, Fragment fragment) {
        // Every page fragment must be a ListBase; it is set first because the steps below read it
        // through getActiveTab.
        currentVisibleFragment = (ListBase<?,?,?>) fragment;
        syncSelectedNavigationItem(position);

        // ListBase replays its last known state right away, so the spinner matches the newly shown
        // page.
        currentVisibleFragment.setListStateListener(this);
    	ensureAdapterStartedOnVisibleFragment();
        updateCategory();
        updateSearchText();
        updateSessionData();
        
        updateTitleIfNeeded();
    }

	public void setProgress(boolean progress) {
		inProgress = progress;
		if (refreshMenuItem != null) {
			if (inProgress) {
				// The action view is added only when absent, so repeated LOADING states do not
				// restart the animation. Before the menu exists, the call has no effect.
				if (MenuItemCompat.getActionView(refreshMenuItem) == null) {
					MenuItemCompat.setActionView(refreshMenuItem, R.layout.spinning_refresh_image_view);
					((ImageView) MenuItemCompat.getActionView(refreshMenuItem)).startAnimation(refreshAnim);
				}
			}
			else {
				if (MenuItemCompat.getActionView(refreshMenuItem) != null) {
					MenuItemCompat.getActionView(refreshMenuItem).clearAnimation();
					MenuItemCompat.setActionView(refreshMenuItem, null);
				}
			}
		}
	}

	protected String title() {
		// The title is the category name from the active tab's search parameters.
		return mFragmentInstantiationParams.get(getActiveTab()).searchParameters.category.name;
	}
	
	private void updateTitleIfNeeded() {
		if (needsTitleUpdateOnCategoryChange) {
			getActivity().setTitle(title());
		}
	}

	protected final static String KEY_SEARCH_PARAMS = "search_params";
	protected final static String KEY_NEEDS_TITLE_UPDATE = "needs_title_update_on_category_change";
	
	public static EventGuideFragment newInstance(ArrayList<TabFragmentDescriptor> tabs) {
		// Defaults to leaving the activity title alone.
		return newInstance(tabs, false);
	}

	public static EventGuideFragment newInstance(ArrayList<TabFragmentDescriptor> tabs, boolean needsTitleUpdateOnCategoryChange) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_SEARCH_PARAMS, tabs);
        args.putBoolean(KEY_NEEDS_TITLE_UPDATE, needsTitleUpdateOnCategoryChange);
        EventGuideFragment fragment = new EventGuideFragment();
        fragment.setArguments(args);
        return fragment;
	}
}
