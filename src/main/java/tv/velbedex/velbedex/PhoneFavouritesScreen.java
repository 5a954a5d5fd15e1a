/*
 * Shows the user's followed shows and followed upcoming events as two swipeable pages, with
 * action-bar tabs kept in step with the pager in both directions. Each page is built lazily by a
 * FragmentSupplier from its search parameters. Every attached PhoneChannelList is collected so the
 * refresh menu item can reload all of them. Only the page currently visible gets this activity as
 * its channel-list listener, so only its loading state drives the progress indicator. The fly-in
 * menu is opened by the home button, closed first by back, and its state is saved to and restored
 * from the instance bundle.
 */
package tv.velbedex.velbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Supplier;

import tv.velbedex.android.InstanceState;
import tv.velbedex.list.Category;
import tv.velbedex.list.CategorySelectorFragmentImpl;
import tv.velbedex.list.PhoneChannelList;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;
import tv.velbedex.list.fragments.SearchParamListFragmentCompat;
import tv.velbedex.list.searchparams.FollowedBroadcastListParameters;
import tv.velbedex.list.searchparams.FollowedUpcomingListParameters;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.velbedex.helper.FlyInMenuHandler;

public class PhoneFavouritesScreen extends PhoneVelbedexActivity implements ActionBar.TabListener, CategorySelectorFragmentImpl.OnCategoryChangeListener
,PhoneChannelList.ChannelListFragmentListener,UFragPagerAdapter.OnVisibleFragmentChangedListener
{
    private static final Logger logger = LoggerFactory.getLogger(PhoneFavouritesScreen.class);
    
    private UFragPagerAdapter mAdapter;
    private ViewPager         mPager;
    private ActionBar         mActionBar;
    private FlyInMenuHandler flyInMenuHandler;
    /**
     * Both runnables are created once and reused, so each list-state callback posts an existing
     * object instead of allocating a new one.
     */
    private final Runnable refreshIndicatorOn =  new Runnable() { public void run() {
        setProgress(true);
    }};
    
    private final Runnable refreshIndicatorOff = new Runnable() { public void run() {
        setProgress(false);
    }};
    
    /**
     * Filled by onAttachFragment; the refresh menu item walks this list to reload every page,
     * visible or not.
     */
    private final ArrayList<PhoneChannelList> listFragments = new ArrayList<PhoneChannelList>();
    /**
     * The single fragment whose list-state changes reach the progress indicator; it is swapped in
     * onVisibleFragmentChanged.
     */
    private PhoneChannelList currentVisibleFragment;
    
    /**
     * The plain intent is passed through PhoneLogin.createIntentAfterLogin and that method's
     * result is returned, so callers must start the returned intent, not the one built here.
     */
    public static Intent createIntent(Context context)
    {
        Intent intent = new Intent(context, PhoneFavouritesScreen.class);
        return PhoneLogin.createIntentAfterLogin(context, intent);
    }

    public static void startActivity(Activity activity)
    {
        activity.startActivity(createIntent(activity));
    }

    public PhoneFavouritesScreen()
    {
        // Four flags go to PhoneVelbedexActivity; going by the parameter names in
        // PhoneTabbedChannelListActivity's matching constructor, the first three are
        // login-required, new-version check and advertisement.
        super(true, true, false, true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setContentView(R.layout.phone_browse_screen);
        
        mAdapter = new UFragPagerAdapter(getSupportFragmentManager(), this);
        // Descriptor order fixes page order: shows are position 0 and events position 1, and the
        // tab loop below relies on the same indices.
        mAdapter.addFragmentDescriptor(new FragmentSupplier(new FollowedBroadcastListParameters()),getString(R.string.following_shows_title));
        mAdapter.addFragmentDescriptor(new FragmentSupplier(new FollowedUpcomingListParameters()),getString(R.string.following_events_title));
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // One tab per adapter page at the same index, so a tab's position is also its pager
        // position; onTabSelected and onVisibleFragmentChanged both depend on that match.
        for(int i = 0;i<mAdapter.getCount();i++) {
            ActionBar.Tab tab = mActionBar.newTab().setText(mAdapter.getTitle(i)).setTabListener(this);
            mActionBar.addTab(tab);
        }
        
        // Must exist before onPostCreate, onBackPressed and onSaveInstanceState run, since all of
        // them use it without a null check.
        flyInMenuHandler = new FlyInMenuHandler(this);
    }
    
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only PhoneChannelList fragments can be refreshed, so any other attached fragment is
        // ignored.
        if(fragment instanceof PhoneChannelList) {
            PhoneChannelList list = (PhoneChannelList)fragment;
            listFragments.add(list);
        }
    }
    
    /**
     * Builds a fresh SearchParamListFragmentCompat on every get(), and each one shares the same
     * parameters object passed in here.
     */
    static class FragmentSupplier implements Supplier<SearchParamListFragmentCompat> {
        private final SearchParameters<?>  params;
        
        public FragmentSupplier(SearchParameters<?> params) {
            this.params = params;
        }
        
        public SearchParamListFragmentCompat get() {
            return  new SearchParamListFragmentCompat(params);
        }
    };

    @Override
    public InstanceState getActivityState() {
        // Keeps no instance state of its own, so nothing is saved, and setActivityState below
        // ignores what it is given.
        return null;
    }

    @Override
    public void setActivityState(InstanceState state) {
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer.valueOf(item.getItemId());
        boolean retVal = true;
        int itemId = item.getItemId();
        // Home toggles the fly-in menu and refresh reloads every collected list; both return true
        // as handled, while any other id gets the superclass result.
        switch (itemId) {
         case android.R.id.home:
            flyInMenuHandler.toggleMenu();
            break;
         case R.id.menu_refresh:
             for(PhoneChannelList list : listFragments) {
                 list.refresh();
             }
             break;
        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        return retVal;
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Restores whether the fly-in menu was open, using the bundle written by
        // onSaveInstanceState; on a first start the bundle is null.
        flyInMenuHandler.loadMenuState(savedInstanceState);
        super.onPostCreate(savedInstanceState);
    }
    
    @Override
    public void onBackPressed() {
        // While the menu is open, back only closes it; a second back press leaves the screen.
        if(flyInMenuHandler.isMenuShowing()) {
            flyInMenuHandler.showContent();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        flyInMenuHandler.saveMenuState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onVisibleFragmentChanged(int position, UFragPagerAdapter.FragmentDescriptor<? extends Fragment> descriptor, Fragment fragment) {
        // Keeps the highlighted tab in step when the user swipes instead of tapping a tab.
        mActionBar.setSelectedNavigationItem(position);
        // Removes this activity as listener from the page being left, so a list that is loading
        // out of sight cannot switch the indicator.
        if(currentVisibleFragment!=null) { currentVisibleFragment.setChannelListFragmentListener(null); }
        if(fragment instanceof PhoneChannelList) {
            currentVisibleFragment = (PhoneChannelList)fragment;
            currentVisibleFragment.setChannelListFragmentListener(this);
        }
    }

    @Override
    public void onListStateChanged(VelbedexBaseAdapter.ListState state,PhoneChannelList current) {
        // Reference comparison drops reports from any list that is not the visible one. LOADING
        // turns the indicator on and every other state turns it off. runOnUiThread makes the
        // progress call run on the UI thread, whichever thread reports.
        if(current==currentVisibleFragment)        {
            if(VelbedexBaseAdapter.ListState.LOADING == state) { runOnUiThread(refreshIndicatorOn);  
            } else { runOnUiThread(refreshIndicatorOff); } 
        }
    }
    

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab position maps directly to page index because the tabs were added in adapter order.
        mPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
    
    @Override
    public void onDefaultCategoryFound(Category defaultCategory) {}

    @Override
    public void onCategoryChanged(Category category) {
        // Any category pick leaves this screen and opens PhoneBrowseScreen, instead of filtering
        // the followed lists here.
        startActivity(PhoneBrowseScreen.createIntent(this, true));
    }

    @Override
    protected boolean isLoginMenuEnabled() {
        // The login entry is hidden from this screen's menu.
        return false;
    }
}
