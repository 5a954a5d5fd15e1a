/*
 * Tablet screen for upcoming content: on first creation it installs an event guide fragment with
 * Featured and All tabs, each driven by its own upcoming search parameters. The fly-in menu
 * handler follows the same lifecycle as on phones: restored in onPostCreate, saved with instance
 * state, toggled by home and closed by back. Submitted searches open the tablet search screen
 * limited to upcoming items, and a category change hands over to the tablet browse screen. No
 * activity state of its own is kept.
 */
package tv.velbedex.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.list.Category;
import tv.velbedex.list.CategorySelectorFragmentImpl;
import tv.velbedex.list.EventGuideFragment;
import tv.velbedex.list.TabFragmentDescriptor;
import tv.velbedex.list.searchparams.UpcomingSearchParameters;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.TabletBrowseScreen;
import tv.velbedex.velbedex.TabletSearchScreen;
import tv.velbedex.velbedex.TabletVelbedexActivity;
import tv.velbedex.velbedex.helper.FlyInMenuHandler;
import tv.velbedex.utils.Search;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabletUpcomingActivity extends TabletVelbedexActivity 
    implements CategorySelectorFragmentImpl.OnCategoryChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(TabletUpcomingActivity.class);

    private EventGuideFragment eventGuide;
    private FlyInMenuHandler flyInMenuHandler;

    /**
     * Search scope passed to the search screen; holds only the upcoming content type.
     */
    private EnumSet<Search.ContentToSearch> contentToSearch =
            EnumSet.of(Search.ContentToSearch.Upcoming);

    public static Intent createIntent(Context context) {
        return new Intent(context, TabletUpcomingActivity.class);
    }

    public TabletUpcomingActivity() {
        super(true, true, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upcoming_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the guide by itself, so a new
        // one is added only when none is found, which avoids stacking a second guide.
        if (fragmentManager.findFragmentById(R.id.event_guide) == null) {
            fragmentManager.beginTransaction()
            .replace(R.id.event_guide, createEventGuide())
            .commit();
        }

        flyInMenuHandler = new FlyInMenuHandler(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        flyInMenuHandler.loadMenuState(savedInstanceState);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (flyInMenuHandler.isMenuShowing()) {
            flyInMenuHandler.showContent();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            flyInMenuHandler.toggleMenu();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        flyInMenuHandler.saveMenuState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds two tabs: Featured uses parameters with featured set to true, and All uses default
     * parameters. Each descriptor gets the same parameters object its supplier was built with, so
     * both read one configuration.
     */
    private EventGuideFragment createEventGuide() {
        ArrayList<TabFragmentDescriptor> list = new ArrayList<TabFragmentDescriptor>();

        String title = getString(R.string.featured);
        UpcomingSearchParameters searchParams = new UpcomingSearchParameters();
        searchParams.featured = true;
        TabFragmentDescriptor.TabletChannelListFragmentSupplier supplier =
                new TabFragmentDescriptor.TabletChannelListFragmentSupplier(searchParams);
        TabFragmentDescriptor tabFragmentDescriptor =
                new TabFragmentDescriptor(title, supplier, searchParams);
        list.add(tabFragmentDescriptor);

        // Fresh parameters for All keep the featured flag set above from leaking into this tab.
        title = getString(R.string.all);
        searchParams = new UpcomingSearchParameters();
        supplier = new TabFragmentDescriptor.TabletChannelListFragmentSupplier(searchParams);
        tabFragmentDescriptor = new TabFragmentDescriptor(title, supplier, searchParams);
        list.add(tabFragmentDescriptor);

        return EventGuideFragment.newInstance(list);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Keeps a reference to the guide whether it was just added in onCreate or restored by the
        // fragment manager.
        if (fragment instanceof EventGuideFragment) {
            this.eventGuide = (EventGuideFragment) fragment;
        }
    }

    /**
     * Returns null because this screen keeps no activity state to hand over.
     */
    @Override
    public InstanceState getActivityState() {
        return null;
    }

    @Override
    public void setActivityState(InstanceState is) {
        // Do nothing!
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // The activity itself receives suggestion events from the search view.
        getSearchView().setOnSuggestionListener(this);

        return result;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submission as handled, so the search view takes no default
        // action.
        handleSearchQuery(query);
        return true;
    }

    @Override
    protected void handleSearchQuery(String queryString) {
        // The query goes to the search screen together with the upcoming-only scope.
        startActivity(TabletSearchScreen.createIntent(this, queryString, contentToSearch));
    }

    @Override
    public void onDefaultCategoryFound(Category category) {
        // Do nothing!
    }

    @Override
    public void onCategoryChanged(Category category) {
        // Unlike the phone screen, the browse intent carries an extra flag marking the category
        // change; the chosen category itself is not passed.
        Intent intent = TabletBrowseScreen.createIntent(this, true);
        intent.putExtra("CategoryChangeFromIntent", true);
        startActivity(intent);
    }

}
