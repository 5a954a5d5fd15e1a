/*
 * Tablet screen listing the user's own videos, with a spinner of the session's channels above a
 * list fragment. onCreate either adds a new list fragment and builds its tab descriptor, or, when
 * the fragment already exists, restores the descriptor saved by onSaveInstanceState. A spinner
 * choice becomes an integer channel id, which passes through the descriptor to the list fragment
 * captured in onAttachFragment. A fly-in menu handler, created last in onCreate, serves the home
 * button, back presses and its own saved state.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;

import tv.velbedex.android.InstanceState;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.list.Category;
import tv.velbedex.list.CategorySelectorFragmentImpl;
import tv.velbedex.list.TabFragmentDescriptor;
import tv.velbedex.list.TabMyVideosFragmentDescriptor;
import tv.velbedex.list.TabletListFragmentMyVideos;
import tv.velbedex.list.fragments.SearchParamListFragment;
import tv.velbedex.list.searchparams.MyVideosListParameters;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.loginmodule.activities.rooms.ChannelListAdapter;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.TabletBrowseScreen;
import tv.velbedex.velbedex.TabletVelbedexActivity;
import tv.velbedex.velbedex.helper.FlyInMenuHandler;
import tv.velbedex.utils.Search;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabletMyVideosActivity extends TabletVelbedexActivity
		implements CategorySelectorFragmentImpl.OnCategoryChangeListener {

	private final static Logger logger = LoggerFactory.getLogger(TabletMyVideosActivity.class);

	private final static String MYBC_FRAGMENT_TAG = "MyBroadcastListFragmentTag";
	private final static String FRAGMENT_DESCRIPTOR_TAG = "MyBroadcastFragmentDescriptorKey";

	private EnumSet<Search.ContentToSearch> contentToSearch = EnumSet.noneOf(Search.ContentToSearch.class);

	private TabletListFragmentMyVideos listFragment;

	private ChannelListAdapter adapter;
	private Spinner spinner;

	private Integer mSelectedChannelId = null;

	private FlyInMenuHandler flyInMenuHandler;
	private TabMyVideosFragmentDescriptor tabFragmentDescriptor = null;

	private MenuItem refreshMenuItem;
	
	/**
	 * When the user is not logged in, the intent carries the show_login_fragment action; a
	 * logged-in user gets a plain explicit intent.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, TabletMyVideosActivity.class);
		final boolean isLoggedIn = DI.getComponent().loginState().isLoggedIn();
		if (!isLoggedIn) {
			intent.setAction("android.intent.action.show_login_fragment");
		}
		return intent;
	}

	public TabletMyVideosActivity() {
		super(true, true, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tablet_myvideos_layout);
		
		spinner = (Spinner) findViewById(R.id.myvideos_channels);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(MYBC_FRAGMENT_TAG);
		// A fragment found under the tag means the activity is being recreated, so the descriptor
		// comes from the bundle; on first creation createMyVideosFragment sets it.
		if (fragment == null) {
			fm.beginTransaction().replace(R.id.event_guide, createMyVideosFragment(), MYBC_FRAGMENT_TAG).commit();
		} else if (savedInstanceState != null) {
			tabFragmentDescriptor = (TabMyVideosFragmentDescriptor) savedInstanceState.get(FRAGMENT_DESCRIPTOR_TAG);
		}

		final VelbedexSession session = getSession();
		final List<RemoteUser.UserChannel> userChannels = session.getChannels();

		adapter = new ChannelListAdapter(TabletMyVideosActivity.this);
		adapter.setItemLayout(R.layout.listitem_myvideos_channel_spinner);
		adapter.setDropDownLayout(R.layout.listitem_user_channel);
		adapter.addChannels(userChannels);
		spinner.setAdapter(adapter);
		// Each selection turns the position into a channel id, which may be null, stores it and
		// pushes it to the list.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				mSelectedChannelId = updateSelectedChannelId(pos);
				updateList(mSelectedChannelId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Preselects the session's current channel by finding it in the same list given to the
		// adapter; if no entry is equal, the index stays -1 and the selection is left alone.
		final Optional<RemoteUser.UserChannel> userChannel = session.getChannel();
		if (userChannel.isPresent()) {
			int selectedChannelIndex = -1;
			for (int i = 0; i < userChannels.size(); i++) {
				if (userChannels.get(i).equals(userChannel.get())) {
					selectedChannelIndex = i;
					break;
				}
			}
			if (selectedChannelIndex >= 0) {
				spinner.setSelection(selectedChannelIndex);
			}
		}

		flyInMenuHandler = new FlyInMenuHandler(this);
	}

	/**
	 * The descriptor reports whether the id changed, and only then is the fragment told to reload;
	 * tabFragmentDescriptor and listFragment must already be set.
	 */
	public void updateList(Integer channelCode) {
		boolean channelIdChanged = tabFragmentDescriptor.updateChannelId(channelCode, listFragment);
		if (channelIdChanged) {
			listFragment.notifyProviderChanged();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Menu state is restored before super.onPostCreate runs; onCreate has already created the
		// handler.
		flyInMenuHandler.loadMenuState(savedInstanceState);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open fly-in menu and leaves the screen only when the menu is
		// hidden.
		if (flyInMenuHandler.isMenuShowing()) {
			flyInMenuHandler.showContent();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean selected;

		// Home toggles the fly-in menu; the refresh id is read from refreshMenuItem, which
		// onCreateOptionsMenu sets, and reloads the list.
		if (item.getItemId() == android.R.id.home) {
			flyInMenuHandler.toggleMenu();
			selected = true;

		} else if (item.getItemId() == refreshMenuItem.getItemId()) {
			listFragment.notifyProviderChanged();
			selected = true;

		} else {
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a Serializable under the key onCreate reads on recreation.
		outState.putSerializable(FRAGMENT_DESCRIPTOR_TAG, tabFragmentDescriptor);
		flyInMenuHandler.saveMenuState(outState);
	}

	/**
	 * Builds the first list with the default category, all filters and no search text or channel,
	 * setting the descriptor as a side effect that onCreate relies on.
	 */
	private Fragment createMyVideosFragment() {
		final String name = getString(R.string.my_videos_title);
		final MyVideosListParameters params = new MyVideosListParameters();
		params.category = Category.DEFAULT_CATEGORY;
		params.filter = FilterType.All;
		params.searchText = null;
		params.channel = null;
		TabletMyBroadcastListFragmentSupplier supplier = new TabletMyBroadcastListFragmentSupplier(params);
		tabFragmentDescriptor = new TabMyVideosFragmentDescriptor(name, supplier, params);
		return supplier.get();
	}

	/**
	 * Captures the list fragment whether it was just added or reattached after recreation, so
	 * updateList and refresh can reach it.
	 */
	@Override
	public void onAttachFragment(Fragment f) {
		super.onAttachFragment(f);
		if (f instanceof TabletListFragmentMyVideos) {
			listFragment = (TabletListFragmentMyVideos) f;
		}
	}

	@Override
	public InstanceState getActivityState() {
		return null;
	}

	@Override
	public void setActivityState(InstanceState activityState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean selected = super.onCreateOptionsMenu(menu);
		
		// Refresh goes into the overflow menu at order 1; the super result is returned unchanged.
		refreshMenuItem = menu.add(Menu.NONE, R.id.menu_refresh, 1, R.string.menu_refresh);
		refreshMenuItem.setIcon(R.drawable.ic_action_refresh);
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return selected;
	}

	@Override
	public void onDefaultCategoryFound(Category category) {
	}

	/**
	 * Any category change opens the browse screen, with the CategoryChangeFromIntent extra set to
	 * true.
	 */
	@Override
	public void onCategoryChanged(Category category) {
		Intent intent = TabletBrowseScreen.createIntent(this, true);
		intent.putExtra("CategoryChangeFromIntent", true);
		startActivity(intent);
	}

	/**
	 * Each get call creates a new list fragment that shares the same parameters object.
	 */
	public static class TabletMyBroadcastListFragmentSupplier
			implements TabFragmentDescriptor.TabFragmentSupplier<SearchParamListFragment> {
		private final SearchParameters<?> arguments;

		public TabletMyBroadcastListFragmentSupplier(SearchParameters<?> arguments) {
			this.arguments = arguments;
		}

		@Override
		public SearchParamListFragment get() {
			return new TabletListFragmentMyVideos(arguments);
		}
	}

	/**
	 * Parses the channel code of the item at pos: a code of "42" yields 42, while a non-numeric
	 * code is logged and yields null, as does a missing item.
	 */
	private Integer updateSelectedChannelId(int pos) {
		Integer selectedChannelId = null;
		RemoteUser.UserChannel selectedUserChannel = (RemoteUser.UserChannel) adapter.getItem(pos);
		String channelCode = null;

		try {
			if (selectedUserChannel != null) {
				channelCode = selectedUserChannel.channelCode;
				selectedChannelId = Integer.valueOf(channelCode);
			}

		} catch (Exception e) {
			logger.error("Not a valid channelId: \"{}\"", channelCode, e);
		}
		return selectedChannelId;
	}

	/**
	 * Last id chosen in the spinner; null before any selection or after a failed parse.
	 */
	public Integer getSelectedChannelId() {
		return mSelectedChannelId;
	}
}
