/*
 * Base class for phone screens that show channel lists as pages of a ViewPager; subclasses supply
 * the page descriptors and the content set offered to search. Category, search tag and filter type
 * live in one state object, which is applied to each list when it attaches, on refresh and on a
 * category change. The visible fragment is tracked so that the title and the refresh indicator
 * follow it. Both updates are posted through a Handler created in onCreate. Action-bar tabs appear
 * only when there is more than one page, and tab and page selection mirror each other.
 */
package tv.velbedex.velbedex;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Objects;

import tv.velbedex.android.InstanceState;
import tv.velbedex.channel.Channel;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.list.Category;
import tv.velbedex.list.CategorySelectorFragmentImpl;
import tv.velbedex.list.PhoneListFragmentBase;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.utils.Search;

public abstract class PhoneTabbedChannelListActivity extends PhoneVelbedexActivity implements ActionBar.TabListener,CategorySelectorFragmentImpl.OnCategoryChangeListener,PhoneListFragmentBase.OnListFragmentChangedListener
,UFragPagerAdapter.OnVisibleFragmentChangedListener
{
    private static final Logger logger = LoggerFactory.getLogger(PhoneTabbedChannelListActivity.class);
    
    /**
     * Every attached list is added here; onDestroy later clears this activity as listener from
     * each of them.
     */
    protected ArrayList<PhoneListFragmentBase<Channel>> listFragments = new ArrayList<PhoneListFragmentBase<Channel>>();

    /**
     * Created at the end of onCreate; updateTitle and updateRefreshIcon post through it, so they
     * need onCreate to have run.
     */
    private Handler handler;
    
    private UFragPagerAdapter mAdapter;
    private ActionBar mActionBar;
    private ViewPager mPager;
    
    private Fragment currentVisibleFragment;
    /**
     * Replaced as a whole by setActivityState; subclasses read and write its fields directly.
     */
    protected PhoneTabbedChannelListActivityState state = new PhoneTabbedChannelListActivityState();
    
    /**
     * The three runnables are created once and reused for every post.
     */
    private final Runnable updateTitle = new Runnable() { public void run() {
        setTitle(title());
    }}; 
    
    private final Runnable refreshIndicatorOn =  new Runnable() { public void run() {
        setProgress(true);
    }};
    
    private final Runnable refreshIndicatorOff = new Runnable() { public void run() {
        setProgress(false);
    }};
    
    public PhoneTabbedChannelListActivity() {
        // The default constructor sets all four superclass flags to true.
        super(true, true, true, true);
    }
    
    public PhoneTabbedChannelListActivity(boolean loginRequired, boolean checkForNewVersion, boolean useAdvertisement) {
        super(loginRequired, checkForNewVersion, useAdvertisement, true);
    }
    
    public int getContentView() {
        return R.layout.phone_browse_screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViewPager, which looks up R.id.pager; a subclass
        // overriding getContentView must keep a view with that id.
        setContentView(getContentView());
        mActionBar = getSupportActionBar();
        initViewPager();
        handler = new Handler();
    }
    
    private void initViewPager() {
        mAdapter = new UFragPagerAdapter(getSupportFragmentManager(),this);
        List<UFragPagerAdapter.FragmentDescriptor<? extends PhoneListFragmentBase<? extends Channel>>> fragmentDescriptors = createFragmentDescriptors();
        // For example, one descriptor gives one page, no tabs and standard navigation, while two
        // give two tabs in descriptor order, whose positions match the page indices.
        boolean showTabs = fragmentDescriptors.size() > 1;
        for(UFragPagerAdapter.FragmentDescriptor<? extends PhoneListFragmentBase<? extends Channel>> desc : fragmentDescriptors) {
            mAdapter.addFragmentDescriptor(desc);
            if(showTabs) {
                mActionBar.addTab(
                        mActionBar.newTab()
                        .setText(desc.title)
                        .setTabListener(this));
            }
        }
        
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mActionBar.setNavigationMode(showTabs?ActionBar.NAVIGATION_MODE_TABS:ActionBar.NAVIGATION_MODE_STANDARD);
    } 

    @Override
    public InstanceState getActivityState() {
        return state;
    }

    @Override
    public void setActivityState(InstanceState state) {
        // The cast expects the same state type that getActivityState returns; a state of any other
        // type throws ClassCastException.
        this.state = (PhoneTabbedChannelListActivityState)state;
    }
    
    @Override
    public void onDefaultCategoryFound(Category defaultCategory) {
        // Reference comparison: only the placeholder category is replaced, so a category the user
        // already chose stays in place while the title is still refreshed.
        if(state.category == Category.DEFAULT_CATEGORY) {
            state.category = defaultCategory;
        }
        updateTitle();
    }
    
    @Override
    public void onCategoryChanged(Category category) {
        state.category = category;
        for (PhoneListFragmentBase<Channel> list : listFragments) {
            SearchParameters<?> searchParameters = list.getSearchParameters();
            // Lists already on the new category are skipped, so only the others reload.
            if(!Objects.equal(state.category,searchParameters.category)) {
                list.setSearchParameters(state.filterType,state.category,state.searchTag,true);
            }
        }
        updateTitle();
    }
    
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        fragment.getClass();
        if(fragment instanceof PhoneListFragmentBase) {
            PhoneListFragmentBase<Channel> list = (PhoneListFragmentBase<Channel>)fragment;
            listFragments.add(list);
            list.setListFragmentListener(this);
            // A fragment that already has an adapter keeps its data; a new one starts from the
            // current shared state.
            if(!list.hasAdapter()) {
                list.setSearchParameters(state.filterType,state.category,state.searchTag,true);
            }
            // Stays false until onVisibleFragmentChanged has set the visible fragment.
            if(list == currentVisibleFragment) {
                updateRefreshIcon();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returns true regardless of the superclass result, so the options menu is always shown.
        return true; 
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int itemId = item.getItemId();
        Integer.valueOf(itemId);
        switch (itemId) {
         case R.id.menu_search:
             // The result of onSearchRequested is ignored and the item counts as handled.
             onSearchRequested();
            break;
         case R.id.menu_refresh:
             refresh();
             break;
        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        return retVal;
    }
    
    public void refresh() {
        // The indicator goes on at once; onListLoadFinished later sets it from the visible list's
        // loading flag.
        setProgress(true);
        for(PhoneListFragmentBase<Channel> list : listFragments) {
            // Each list is given the current shared state again with true, not only the visible
            // one.
            list.setSearchParameters(state.filterType,state.category,state.searchTag,true);
        }
    }
    
    @Override
    public void onVisibleFragmentChanged(int position, UFragPagerAdapter.FragmentDescriptor<? extends Fragment> descriptor, Fragment fragment) {
        currentVisibleFragment = fragment;
        // Selecting a navigation item only makes sense in tab mode; single-page screens skip it.
        if(mActionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            mActionBar.setSelectedNavigationItem(position);
        }
        updateTitle();
        updateRefreshIcon();
    }
    
    protected abstract List<UFragPagerAdapter.FragmentDescriptor<? extends PhoneListFragmentBase<? extends Channel>>> createFragmentDescriptors();
    
    protected abstract EnumSet<Search.ContentToSearch> getContentToSearch();
    
    /**
     * Posted rather than called directly, so the title is set on the handler's thread after the
     * current callback returns, using the title() override of the subclass.
     */
    protected final void updateTitle() { handler.post(updateTitle); };
    
    protected String title() {
        // The category name by default; subclasses override this to show other text.
        return state.category.name;
    }

    @Override
    public void onListLoadFinished(Fragment fragment) {
        // Load results from lists that are out of sight do not change the indicator.
        if(fragment == currentVisibleFragment) {
            updateRefreshIcon();
        }
    }
    
    protected void updateRefreshIcon() {
        if(currentVisibleFragment instanceof PhoneListFragmentBase) {
            PhoneListFragmentBase<?> listFragment = (PhoneListFragmentBase<?>)currentVisibleFragment;
            // Chooses the on or off runnable from the visible list's isLoading flag at this
            // moment; non-list fragments leave the indicator as it is.
            handler.post(listFragment.isLoading()?refreshIndicatorOn:refreshIndicatorOff); 
        }
    }
    
    @Override
    protected void onDestroy() {
        // Clearing listeners stops the lists from calling back into this activity once it is
        // destroyed.
        for(Fragment fragment: listFragments) {
            if (fragment instanceof PhoneListFragmentBase) {
                ((PhoneListFragmentBase<?>) fragment).setListFragmentListener(null);
            }
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onSearchRequested() { 
        Bundle bundle = new Bundle();
        // The content set travels under the key that PhoneSearchScreen.createIntent also uses, so
        // the search screen can read it back. startSearch gets no initial query and is not global.
        bundle.putSerializable("SearchOnlyUpcomingItems", this.getContentToSearch());
        startSearch(null, false, bundle, false);
        return true;
    }
    
    /**
     * Defaults: DEFAULT_CATEGORY, which onDefaultCategoryFound later replaces, no search tag, and
     * FilterType.All.
     */
    static class PhoneTabbedChannelListActivityState extends InstanceState {
        Category category = Category.DEFAULT_CATEGORY;
        String searchTag = null;
        FilterType filterType = FilterType.All;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        // Tab position maps straight to page index, since tabs were added in descriptor order.
        mPager.setCurrentItem(tab.getPosition());
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {}
    
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {}
    
    @Override
    protected boolean isLoginMenuEnabled() {
        // The login entry is enabled in this menu unless a subclass overrides this.
        return true;
    }
    
}
