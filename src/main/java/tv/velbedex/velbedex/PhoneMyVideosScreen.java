/*
 * Shows the session user's own videos on a single list page, filtered by a spinner holding that
 * user's channels. Choosing a spinner entry parses the channel code into an integer id and stores
 * it. Lists whose MyVideosListParameters hold a different channel then get their parameters
 * reapplied. On creation the spinner preselects the session's current channel when it appears in
 * the channel list. Search is switched off here, and the fly-in menu is handled the same way as on
 * the other phone screens.
 */
package tv.velbedex.velbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Objects;
import quince.Optional;

import tv.velbedex.channel.Channel;
import tv.velbedex.list.Category;
import tv.velbedex.list.PhoneListFragmentBase;
import tv.velbedex.list.PhoneListFragmentMyVideos;
import tv.velbedex.list.searchparams.MyVideosListParameters;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.activities.rooms.ChannelListAdapter;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.helper.FlyInMenuHandler;
import tv.velbedex.utils.Search;

public class PhoneMyVideosScreen extends PhoneTabbedChannelListActivity
{
    private static final Logger logger = LoggerFactory.getLogger(PhoneMyVideosScreen.class);
    
    private Spinner spinner;
    /**
     * Stays null until an entry is selected, and goes back to null when the selected channel code
     * does not parse as an integer.
     */
    private Integer mSelectedChannelId = null;
    private ChannelListAdapter adapter;
    private FlyInMenuHandler flyInMenuHandler;
    
    public PhoneMyVideosScreen() {
        // Passes loginRequired and checkForNewVersion as true and useAdvertisement as false to the
        // three-argument base constructor.
        super(true, true, false);
    }

    public static Intent createIntent(Context context)
    {
        Intent intent = new Intent(context, PhoneMyVideosScreen.class);
        return PhoneLogin.createIntentAfterLogin(context, intent);
    }

    @Override
    protected List<UFragPagerAdapter.FragmentDescriptor<? extends PhoneListFragmentBase<? extends Channel>>> createFragmentDescriptors() {
        // A single descriptor makes the base initViewPager skip tabs and use standard navigation,
        // because tabs are added only when there is more than one page.
        return Collections.unmodifiableList(Collections.singletonList(new UFragPagerAdapter.FragmentDescriptor<PhoneListFragmentMyVideos>(getString(R.string.my_videos_title), PhoneListFragmentMyVideos.class)));
    }
    
    @Override
    protected String title() {
        return getString(R.string.my_videos_title);
        
    }

    @Override
    protected EnumSet<Search.ContentToSearch> getContentToSearch() {
        // An empty set, so no content type is offered to search; onSearchRequested below also
        // declines search entirely.
        return EnumSet.noneOf(Search.ContentToSearch.class);
    }

    @Override
    public int getContentView() {
        return R.layout.phone_myvideos_screen;
    }
    
    @Override
    public boolean onSearchRequested() {
        return false;
    }
    
    /**
     * Only lists carrying MyVideosListParameters are touched. Objects.equal treats two nulls as
     * equal, so with channelId 42 a list already on channel 42 is skipped, while one on null or 7
     * has its own filter, category and search text reapplied.
     */
    public void updateList(Integer channelId) {
        for (PhoneListFragmentBase<Channel> list : listFragments) {
            if(list.getSearchParameters() instanceof MyVideosListParameters) {
                MyVideosListParameters params = (MyVideosListParameters) list.getSearchParameters();
                if(!Objects.equal(channelId, params.channel)) {
                    list.setSearchParameters(params.filter,(Category)params.category,params.searchText,true);
                }
            }
        }
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This spinner exists in phone_myvideos_screen, which the base onCreate has already set as
        // the content view through getContentView.
        spinner = (Spinner) this.findViewById(R.id.myvideos_channels);
        
        VelbedexSession session = getSession();
        List<RemoteUser.UserChannel> channels = session.getChannels();
        
        adapter = new ChannelListAdapter(this);
        // The item layout draws the closed spinner and the drop-down layout draws each row of the
        // open list.
        adapter.setItemLayout(R.layout.listitem_myvideos_channel_spinner);
        adapter.setDropDownLayout(R.layout.listitem_user_channel);
        adapter.addChannels(channels);

        spinner.setAdapter(adapter);
        // The setSelection call further down also reaches this listener, so the stored id and the
        // list filter follow the preselected channel.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectedChannelId = updateSelectedChannelId(position);
                updateList(mSelectedChannelId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Select the current channel id as default.
        Optional<RemoteUser.UserChannel> currentChannel = session.getChannel();
        // A loop position in channels is used as the spinner position, which holds because the
        // adapter was filled from this same list. A result of -1 means no match, and the spinner
        // keeps its default first entry.
        if (currentChannel.isPresent()) {
            int selectedId = -1;
            for (int count = 0; count < channels.size(); count++) {
                if (channels.get(count).equals(currentChannel.get())) {
                    selectedId = count;
                    break;
                }
            }
            if (selectedId >= 0) {
                spinner.setSelection(selectedId);
            }
        }
        
        flyInMenuHandler = new FlyInMenuHandler(this);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after super.onPostCreate here, so the restored menu state is applied once the base
        // setup has finished.
        flyInMenuHandler.loadMenuState(savedInstanceState);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // Home toggles the fly-in menu and is reported as handled; every other id goes to the base
        // class, which handles search and refresh.
        switch (item.getItemId()) {
         case android.R.id.home:
            flyInMenuHandler.toggleMenu();
            break;
        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        return retVal;
    }
    
    @Override
    public void onBackPressed() {
        // An open menu is closed first; only a second back press leaves the screen.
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
    
    // Substitute the selected channel id:
    // Look in the spinner and use the selected channel id from that (which is a string).
    // We can get an error here because of the format of the channel ids.
    private Integer updateSelectedChannelId(int position) {
        Integer selectedId = null;
        // Reads the channel at the spinner position from the adapter, not from the session list. A
        // code of "123" gives 123; a code that does not parse is logged and yields null, as does a
        // null adapter item.
        RemoteUser.UserChannel userChannel = (RemoteUser.UserChannel) this.adapter.getItem(position);
        if (userChannel != null) {
            try {
                selectedId = Integer.valueOf(userChannel.channelCode);
            } catch (Exception e) {
                logger.error("Not a valid channelId: \"{}\"", userChannel.channelCode, e);
                selectedId = null;
            }
        }
        return selectedId;
    }
    
    // Return the channelId to be used.
    // This method might return a null value if there is an error, otherwise it contains the selected id.
    public Integer getSelectedChannelId() {
        return this.mSelectedChannelId;
    }

    @Override
    public void onCategoryChanged(Category category) {
        startActivity(PhoneBrowseScreen.createIntent(this, true));
    }
}
