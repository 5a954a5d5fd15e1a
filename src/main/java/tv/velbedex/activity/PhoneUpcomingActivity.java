/*
 * Phone screen for upcoming content: the tabbed parent builds its pager from the two fragment
 * descriptors returned here, and searches started from it are limited to upcoming items. A fly-in
 * menu handler, created in onCreate, follows the activity lifecycle. Its state is restored in
 * onPostCreate and saved in onSaveInstanceState. The home button toggles it, and back closes it
 * before back leaves the screen. Choosing any category leaves this screen for the phone browse
 * screen.
 */
package tv.velbedex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.channel.Channel;
import tv.velbedex.list.Category;
import tv.velbedex.list.PhoneListFragmentBase;
import tv.velbedex.list.PhoneListFragmentUpcoming;
import tv.velbedex.list.PhoneListFragmentUpcomingFeatured;
import tv.velbedex.velbedex.PhoneBrowseScreen;
import tv.velbedex.velbedex.PhoneTabbedChannelListActivity;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.UFragPagerAdapter;
import tv.velbedex.velbedex.helper.FlyInMenuHandler;
import tv.velbedex.utils.Search;

public class PhoneUpcomingActivity extends PhoneTabbedChannelListActivity {

    private static final Logger logger = LoggerFactory.getLogger(PhoneUpcomingActivity.class);

    private FlyInMenuHandler flyInMenuHandler;

    public static Intent createIntent(Context context) {
        return new Intent(context, PhoneUpcomingActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        flyInMenuHandler = new FlyInMenuHandler(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Relies on onCreate having already built the handler; on a first launch
        // savedInstanceState is null and is passed on unchanged.
        flyInMenuHandler.loadMenuState(savedInstanceState);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The home/up button opens or closes the fly-in menu instead of navigating up, and the
            // item is reported as consumed.
            case android.R.id.home:
                flyInMenuHandler.toggleMenu();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu and leaves the screen only when the menu is already
        // hidden.
        if (flyInMenuHandler.isMenuShowing()) {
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
    public void onCategoryChanged(Category newCategroy) {
        // Simply show browse screen.
        startActivity(PhoneBrowseScreen.createIntent(this, true));
    }

    @Override
    protected String title() {
        return getString(R.string.upcoming_title);
    }

    @Override
    protected List<UFragPagerAdapter.FragmentDescriptor<? extends PhoneListFragmentBase<? extends Channel>>>
            createFragmentDescriptors() {

        // List order sets tab order, Featured first and then All; callers get a list they cannot
        // modify.
        return Collections.unmodifiableList(new ArrayList(Arrays.asList(
                new UFragPagerAdapter.FragmentDescriptor<>(getString(R.string.featured), PhoneListFragmentUpcomingFeatured.class),
                new UFragPagerAdapter.FragmentDescriptor<>(getString(R.string.all), PhoneListFragmentUpcoming.class)
        )));
    }

    @Override
    protected EnumSet<Search.ContentToSearch> getContentToSearch() {
        // Only upcoming content is searched from this screen.
        return EnumSet.of(Search.ContentToSearch.Upcoming);
    }

}
