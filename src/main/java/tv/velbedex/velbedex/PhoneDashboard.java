/*
 * Runs the app's dashboard: four buttons open the browse, favourites, broadcast and search
 * screens, and the menu offers an about dialog and a purchase screen. On start, the installed
 * version code is compared with one stored in shared preferences, so the changelog dialog appears
 * once per upgrade. A loader fetches a channel list; when the list is non-empty it is bound to an
 * auto-advancing banner pager, and page-change callbacks record the current page so a re-created
 * activity resumes there. The advancer runs only between onResume and onPause, and the network
 * listener is registered for that same span. Channels are reloaded on resume or reconnect while
 * the pager still needs them.
 */
package tv.velbedex.velbedex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexFragmentActivityCompat;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.ChannelList;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.library.player.data.UpcomingChannel;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.market.MarketPurchaseActivity;
import tv.velbedex.market.MarketPurchaseNotifications;
import tv.velbedex.velbedex.fragments.FeaturedUpcomingLoaderCompat;
import tv.velbedex.utils.NetworkStateReceiver;
import tv.velbedex.view.DashboardButton;

/**
 * First screen of the app, shown on start.
 */
public class PhoneDashboard extends VelbedexFragmentActivityCompat
		implements MenuItem.OnMenuItemClickListener, InfiniteViewPagerListener, NetworkStateReceiver.NetworkStateListener
{
	private final static String TAG = "Dashboard";
	
	/**** Instance variables ****/
	
	private DashboardActivityState state = new DashboardActivityState();
	
	/**
	 * Set in onCreateOptionsMenu and matched with equals in onMenuItemClick; they stay null until
	 * the menu is created.
	 */
	private MenuItem b_aboutMI;
	private MenuItem b_marketPurchaseMI;
	
	/**** Constants ****/
	
	/***** All stuff we can show as a dialog. */
	protected final static int DIALOG_RELOAD_BROADCASTER = 0x5C;
	/**
	 * Dialog ids for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog runs
	 * before every show.
	 */
	protected final static int DIALOG_CHANGELOG = 0x5F;
	protected final static int DIALOG_ABOUT = 0x60;
	
	/**** Preferences ****/
	
	public static final String GLOBAL_PREF_NAME = "velbedex"; // don't change this !
	/**
	 * Key for the version code whose changelog was last acknowledged; onCreate reads a missing key
	 * as Integer.MIN_VALUE.
	 */
	public static final String PREF_VERSION_CODE = "version_code";
	
	public PhoneDashboard()
	{
		super(false);
	}
	
	/**
	 * control menu display
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.phone_dashboard, menu);

		// added in code so they get an icon
		b_aboutMI = menu.add(R.string.about).setIcon(R.drawable.ic_menu_about).setOnMenuItemClickListener(this);
		b_marketPurchaseMI = menu.add(R.string.menu_item_market_purchase).setIcon(R.drawable.ic_menu_premium).setOnMenuItemClickListener(this);
		// With premium off, the item is still added, only hidden and disabled, so
		// b_marketPurchaseMI is never null after menu creation.
		if(!VelbedexApp.Features.premiumMembershipEnabled()) {
			b_marketPurchaseMI.setVisible(false);
			b_marketPurchaseMI.setEnabled(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Menu choices interaction
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Returns true only for the two items added in code; items from R.menu.phone_dashboard get
		// false and are left to other menu handling.
		boolean res = true;

		if (item.equals(b_aboutMI))
		{
			showDialog(DIALOG_ABOUT);
		}
		else if(item.equals(b_marketPurchaseMI))
		{
			startActivity(new Intent(this, MarketPurchaseActivity.class));
		}
		else
		{
			res = false;
		}

		return res;
	}

	/*
	 * Prepares dialogs before they are shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		ULog.d(TAG, "onPrepareDialog(%d)", id);

		switch(id)
		{
			case DIALOG_RELOAD_BROADCASTER:
			{
				// This cast holds because onCreateDialog builds a ProgressDialog for this id.
				ProgressDialog pd = (ProgressDialog) dialog;

				pd.setMessage(getString(R.string.msg_initializing));
				pd.setIndeterminate(true);
				break;
			}

			case DIALOG_CHANGELOG:
			{
				AlertDialog alertDialog = (AlertDialog) dialog;

				alertDialog.setMessage( getString(R.string.msg_changelog));

				// Title, message and button listeners are set here, so they are set again before
				// every show rather than once at creation.
				updateChangelogDialog(alertDialog);
				
				break;
			}
		}

		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Creates the dialogs shown by this screen.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ULog.d(TAG, "onCreateDialog(%d)", id);
		Dialog dialog = null;

		switch(id)
		{
			case DIALOG_RELOAD_BROADCASTER:
			{
				dialog = new ProgressDialog(this);
				break;
			}

			case DIALOG_CHANGELOG:
			{
				AlertDialog adialog = new AlertDialog.Builder(this).create();
				dialog = adialog;
				Window window = adialog.getWindow();
				// Forces the changelog window fullscreen by adding FLAG_FULLSCREEN and clearing
				// FLAG_FORCE_NOT_FULLSCREEN.
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				break;
			}

			case DIALOG_ABOUT:
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				dialog = alertDialog;

				// About content is filled only at creation; onPrepareDialog has no DIALOG_ABOUT
				// case, so later shows reuse it unchanged.
				updateAboutDialog(alertDialog);
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}
	
	private static final String VIEWPAGER_PAGE_IDX_KEY = "ViewPagerPageIdx";
	/**
	 * Start page when there is no saved bundle; it matches the default used for a missing key.
	 */
	private static final int VIEWPAGER_PAGE_IDX_NOT_SET = 0;
	
	InfiniteViewPager mViewPager;
	/**
	 * Updated by onPageChanged and passed to bind, so a rebind starts on the last shown page.
	 */
	int mViewPagerPageIdx;
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The index is saved only after onCreate has looked up the pager.
		if (mViewPager != null)
		{
			outState.putInt(VIEWPAGER_PAGE_IDX_KEY, mViewPagerPageIdx);
		}
	}

	/**
	 * Bootstraping of the activity on creation.
	 */
	@Override
	protected void onCreate(final Bundle b)
	{
		super.onCreate(b);
		
		ULog.d(TAG, "oncreate");
		
		// to be able to check notification extras
		Intent i = getIntent();
		// initApplication(true) runs only for an ACTION_MAIN launch, not when the screen is opened
		// by another intent.
		if (i != null)
		{
			String a = i.getAction();
			if (Intent.ACTION_MAIN.equals(a))
			{
				final VelbedexApp us = (VelbedexApp) getApplication();
				us.initApplication(true);
			}
		}
		
		// Process purchase notification extras, if any
		MarketPurchaseNotifications.processNotificationBundle(this, getIntent().getExtras());

		// get gui to a reasonable point
		setContentView(R.layout.dashboard);

		final DashboardButton browse = (DashboardButton) findViewById(R.id.DashboardButtonBrowse);
		browse.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Intent intent = PhoneBrowseScreen.createIntent(getApplication().getApplicationContext(), FilterType.All);
				startActivity(intent);
			}
		});

		final DashboardButton favourites = (DashboardButton) findViewById(R.id.DashboardButtonFavorites);
		favourites.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PhoneFavouritesScreen.startActivity(PhoneDashboard.this);
			}
		});

		final DashboardButton broadcast = (DashboardButton) findViewById(R.id.DashboardButtonBroadcast);
		broadcast.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Enabled state comes from HWDep.isCameraUsable below; when disabled, a toast
				// explains no camera is usable, otherwise the broadcast screen opens after login.
				if (v.isEnabled())
				{
					PhoneLogin.startAfterLogin(PhoneDashboard.this, getVelbedexApplication().getActivityDispatchTable().selectBroadcastScreen());
				}
				else
				{
					Utils.displayToast(PhoneDashboard.this, R.string.no_supported_camera_available);
				}
			}
		});
		broadcast.setEnabled(HWDep.isCameraUsable(PhoneDashboard.this));

		final DashboardButton search = (DashboardButton) findViewById(R.id.DashboardButtonSearch);
		search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PhoneDashboard.this.onSearchRequested();
			}
		});

        final SharedPreferences prefs = getSharedPreferences(GLOBAL_PREF_NAME, Context.MODE_PRIVATE);

        // If package info can't be read, the version stays MIN_VALUE; since MIN_VALUE > stored is
        // never true, no changelog shows.
        int versionCode = Integer.MIN_VALUE;

        try {
            final PackageInfo pinfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageInfo", e);
        }

        // Example: stored key missing and versionCode 42, so 42 > MIN_VALUE and the changelog
        // shows. Acknowledging stores 42, and on the next start 42 > 42 is false. An empty
        // changelog string skips the dialog without storing anything, so this check repeats on
        // each start.
        if (versionCode > prefs.getInt(PREF_VERSION_CODE, Integer.MIN_VALUE))
        {
            // App has been upgraded, show the changelog dialog
            if (getString(R.string.msg_changelog).length() > 0)
            {
                showDialog(DIALOG_CHANGELOG);
            }
        }
        
        mViewPager = (InfiniteViewPager) findViewById(R.id.banner_viewpager);
        
        // The page index is only restored when the activity is re-created (b non-null).
        mViewPagerPageIdx = b == null ? VIEWPAGER_PAGE_IDX_NOT_SET : b.getInt(VIEWPAGER_PAGE_IDX_KEY, 0);
		
        // Runs on every create, so each new activity instance starts or attaches to a fetch.
        loadChannels();
	}
	
	public void loadChannels()
	{
		// A fetch still running is kept: initLoader attaches to it. Otherwise restartLoader starts a
		// new fetch, so calls from onResume or reconnects don't get the old, empty result again.
		LoaderManager loaders = getSupportLoaderManager();
		FeaturedUpcomingLoaderCompatCallbacks callbacks = new FeaturedUpcomingLoaderCompatCallbacks(this);
		if (loaders.hasRunningLoaders()) {
			loaders.initLoader(1, null, callbacks);
		} else {
			loaders.restartLoader(1, null, callbacks);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (mViewPager != null) {
			// The advancer is stopped while paused and restarted in onResume.
			mViewPager.stopAdvancer();
		}
		
		// Pairs with addListener in onResume, so network callbacks arrive only while resumed.
		NetworkStateReceiver.removeListener(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
        if (mViewPager != null)
        {   
        	mViewPager.startAdvancer();
        }
        
        // reload only if the pager still lacks channels
        if (mViewPager != null && mViewPager.needChannels()) {
        	loadChannels();
        }
        
        NetworkStateReceiver.addListener(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (mViewPager != null)
		{
			// Releases the pager when the activity is destroyed.
			mViewPager.dismiss();
		}
	}

	/**
	 * Stores the current version code so onCreate's upgrade check fails until the version code
	 * rises. It is called from the changelog's OK button and its cancel listener, and from the
	 * about dialog's OK button. If package info can't be read, nothing is stored and the changelog
	 * shows again on the next start.
	 */
	void finishChangelogDialog()
	{
        try {
            final PackageInfo pinfo = getPackageManager().
                    getPackageInfo(this.getPackageName(), 0);

            // Store changelog version so we will not notify again about it.
            final SharedPreferences prefs = getSharedPreferences(GLOBAL_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor ed = prefs.edit();
            ed.putInt(PREF_VERSION_CODE, pinfo.versionCode);
            // commit writes synchronously before returning.
            ed.commit();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageInfo", e);
        }
	}

	/**
	 * Displays detailed about info
	 * @param alertDialog
	 */
	private void updateAboutDialog(AlertDialog alertDialog)
	{
		alertDialog.setTitle(R.string.about);
        ComponentName comp = new ComponentName(this, getClass());
        
        try
        {
			PackageInfo pinfo;
			pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			
			// Format arguments are versionName, versionCode and the msg_about text; the result is
			// parsed as HTML.
			alertDialog.setMessage(Html.fromHtml(this.getString(R.string.phone_about_dialog_msg_base, pinfo.versionName, pinfo.versionCode, getString(R.string.msg_about))));
		}
        catch (PackageManager.NameNotFoundException e)
        {
			// On failure the about dialog is shown without a message.
			e.printStackTrace();
		}

		alertDialog.setIcon(R.color.transparent_emty);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.legal), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				startActivity(VelbedexApp.getLegalInformationIntent());
			}
		});
		// OK on the about dialog also stores the version, so closing it suppresses a pending
		// changelog.
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				PhoneDashboard.this.finishChangelogDialog();
			}
		});
	}

	/**
	 * Sets up the changelog dialog
	 * @param alertDialog
	 */
	private void updateChangelogDialog(AlertDialog alertDialog)
	{
		alertDialog.setTitle(R.string.msg_changelog_title);
		alertDialog.setMessage(getString(R.string.msg_changelog));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				PhoneDashboard.this.finishChangelogDialog();
			}
		});
		// Dismissing with back also stores the version, so the changelog shows once per upgrade,
		// whether accepted or dismissed.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				PhoneDashboard.this.finishChangelogDialog();
			}
		});
	}
	
	/**
	 * Callbacks for loader id 1; loadChannels creates a new instance on each call, and parent
	 * becomes the pager's page listener.
	 */
	final class FeaturedUpcomingLoaderCompatCallbacks implements LoaderManager.LoaderCallbacks<ChannelList> {
		
		PhoneDashboard parent;
		
		public FeaturedUpcomingLoaderCompatCallbacks(PhoneDashboard parent) {
			this.parent = parent;
		}
		
		@Override
		public Loader<ChannelList> onCreateLoader(int id, Bundle args) {
			// Builds the featured-upcoming loader from the activity's context and session.
			return new FeaturedUpcomingLoaderCompat(getContext(), getSession());
		}

		@Override
		public void onLoadFinished(Loader<ChannelList> loader, ChannelList channelList) {
			
			int channelNum = channelList.getChannels().size();
			ULog.i(TAG, "FeaturedUpcomingLoaderCallbacks onLoadFinished: " + channelNum);
			
			// An empty list leaves the pager unbound, so onResume or a reconnect can call
			// loadChannels again while the pager reports needChannels.
			if (mViewPager != null && channelNum != 0)
			{
				// Binding starts at mViewPagerPageIdx, restored from the bundle or 0.
				mViewPager.bind(getSession(), channelList, mViewPagerPageIdx);
				mViewPager.setPageChangedListener(parent);
				mViewPager.startAdvancer();
			}
		}
		
		@Override
		public void onLoaderReset(Loader<ChannelList> loader) {}
	}
	
	/**
	 * Empty state holder, returned by getActivityState and replaced by setActivityState.
	 */
	public static class DashboardActivityState extends InstanceState
	{
		/* Dummy class */
	}

	@Override
	public InstanceState getActivityState()
	{
		return state;
	}

	@Override
	public void setActivityState(InstanceState instanceState)
	{
		// Passing any other InstanceState subclass throws ClassCastException.
		state = (DashboardActivityState)instanceState;
	}
	
	public static Intent createIntent(Context context, boolean fromMainActivity){
		final Intent intent = new Intent(context, PhoneDashboard.class);
		if(fromMainActivity){
			// With CLEAR_TOP, starting this intent removes any activities above an existing
			// dashboard in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return intent;
	}
		
	@Override
	public void onPageChanged(int page, Channel ch){
		// Records the page so onSaveInstanceState and the next bind keep it.
		mViewPagerPageIdx = page;
	}
	
	@Override
	public void onPageSelected(int position, Channel ch){
		// Assumes every pager channel is an UpcomingChannel. Live ones open the player with a
		// LiveChannel built from the channel id; others open the details screen with request code
		// 4.
		final UpcomingChannel uc = (UpcomingChannel) ch;
			
		if(uc.isLive()){
			LiveChannel channel = new LiveChannel(ch.getChannelId().longValue());
			startActivity(PhonePlayerScreen.createIntent(getContext(), channel));
		}
		else{
			startActivityForResult(PhoneVideoDetails.createIntent(getContext(), ch), 4);
		}
	}

	@Override
	public void onNetworkStateChanged(boolean bConnected, NetworkInfo info) {
		
		// Acts only on connect, and reloads only while the pager still needs channels.
		if (bConnected)
	        if (mViewPager != null && mViewPager.needChannels())
	        	loadChannels();
	}
}
