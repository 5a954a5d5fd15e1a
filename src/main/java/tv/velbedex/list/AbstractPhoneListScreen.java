/*
 * Shows a tabbed list screen whose tabs each host a PhoneChannelList activity, configured by a
 * TabDescriptor carried in the launch intent that createIntent builds. onCreate reads that
 * descriptor and the layout id, then createLayout builds the tabs and copies the first tab's
 * category, filter and search text into the others. onResume, tab changes and login status
 * callbacks lead to onChange or a direct reload. These resync the current tab's search parameters
 * and per-tab login state, reloading its list when either differs. Subclasses supply updateUI and
 * may require login through needsLogin.
 */
package tv.velbedex.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.ArrayList;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.PhoneTabActivity;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.searchparams.SearchParameters;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.tabs.TabHost;
import tv.velbedex.velbedex.BroadcastScreen;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.VelbedexApp;

public abstract class AbstractPhoneListScreen extends PhoneTabActivity {

    private static final String TAG = "AbstractListScreen";
    public static final String TAB_LIVE = "tab_live";
    public static final String TAB_UPCOMING = "tab_upcoming";
    public static final String TAB_LATEST = "tab_latest";
    public static final String TAB_KEY = "tab";
    public static final String CATEGORY_KEY = "category";
    public static final String FILTERTYPE_KEY = "filter";
    public static final int REQUEST_CODE_CATEGORY = 1;
    public static final int REQUEST_CODE_ORDER= 2;
    protected boolean reloadUpcoming = false;
    public static final String KEY_FEATURED_SECTION_SIZE = "FEATURED_SECTION_SIZE";
    public static final String KEY_SELECTED_TAB = "SELECTED_TAB";
    public static final String KEY_TAB_DESCRIPTOR = "TAB_DESCRIPTOR";
    public static final String KEY_LAYOUT_RES_ID = "LAYOUT_RES_ID";
    protected TabDescriptor tabDescriptor;
    protected int tabCount;
    protected FilterType filter;
    protected String searchTag;
    protected String category;
    protected int loginMenuItemId;
    protected int logoutMenuItemId;
    protected MenuItem loginMenuItem;
    protected MenuItem logoutMenuItem;
    /**
     * One entry per tab, in tab order, holding the login state that tab's list was last loaded
     * with; filled in createLayout.
     */
    protected ArrayList<Boolean> lastLoginState;
    /**
     * Starts as Unknown, which onChange treats as logged out until onLoginStatusChanged delivers a
     * status.
     */
    private LoginStatus loginStatus = LoginStatus.Unknown;
    protected int tabIndex;
    protected VelbedexApp application;

    /**
     * This class stores all necessary parameters to call the
     * {@link #createIntent} function.
     *
     *
     */
    public static class TabDescriptor
            implements Serializable
    {
        private int selectedTab = 0;
        private int featuredSectionSize = 0;
        /**
         * These four lists are parallel: addTab appends to all of them together, so index i of
         * every list describes tab i.
         */
        ArrayList<SearchParameters<?>> searchParamList = new ArrayList<SearchParameters<?>>();
        ArrayList<String> captionList = new ArrayList<String>();
        ArrayList<Boolean> startFlagList = new ArrayList<Boolean>();
        ArrayList<Boolean> loginSensitivityList = new ArrayList<Boolean>();


        public void addTab(SearchParameters<?> searchParams, String caption, boolean startImmediately, boolean loginSensitivity) {

            // A null searchParams adds nothing to any list, so tab indexes stay aligned across the
            // lists.
            if (searchParams == null)
            {
                ULog.e(TAG, "Argument searchParams is null. Tab has not been added.");
                return;
            }
            searchParamList.add(searchParams);
            captionList.add(caption);
            startFlagList.add(startImmediately);
            loginSensitivityList.add(loginSensitivity);
        }

        public int getCount()
        {
            return searchParamList.size();
        }

        public void setFeaturedSectionSize(int size)
        {
            // Negative sizes are clamped to 0.
            this.featuredSectionSize = size <= 0 ? 0 : size;
        }

        public int getFeaturedSectionSize()
        {
            return featuredSectionSize;
        }


        /**
         * @return Returns the index of the selected tab. Initial value is 0.
         *
         */
        public int getSelectedTab()
        {
            return selectedTab;
        }
        /**
         * Set the selected tab index. If the value is bigger than the tab count,
         * the last tab is selected. If the value is smaller than 0, the first
         * tab is selected.
         *
         * @param tabIndex
         */
        public void setSelectedTab(int tabIndex)
        {
            // The clamp uses the current tab count, so call this after addTab. Example: with 3
            // tabs, 5 selects 2 and -1 selects 0; with no tabs, any value selects 0.
            tabIndex = (tabIndex < 0) ? 0 : tabIndex;
            selectedTab = (tabIndex >= searchParamList.size()) ? Math.max(searchParamList
                    .size() - 1, 0) : tabIndex;
        }



        /**
         * Shared by the per-tab getters so that an out-of-range index throws
         * IndexOutOfBoundsException before any list is read.
         */
        private void checkIndex(int index) {
            if (index < 0 || index >= searchParamList.size()) {
                throw new IndexOutOfBoundsException();
            }

        }


        /**
         * Returns the search parameter stored in the descriptor for the given tab.
         */
        public SearchParameters<?> getSearchParameters(int tabIndex) {

            checkIndex(tabIndex);

            return searchParamList.get(tabIndex);
        }


        public String getCaption(int tabIndex) {
            checkIndex(tabIndex);

            return captionList.get(tabIndex);
        }


        public boolean getStartFlag(int tabIndex) {
            checkIndex(tabIndex);
            return startFlagList.get(tabIndex);
        }

        public boolean getLoginSensitivity(int tabIndex) {
            checkIndex(tabIndex);
            return loginSensitivityList.get(tabIndex);
        }

    }

    /**
     * Returns a new intent to launch the given list screen class with the
     * given layout and tab descriptor.
     *
     * @param ctx   a context object
     * @param cls   a intent class name
     * @param layoutId layout id for this activity
     * @param tabDescriptor all parameters for the tab controls
     * @return the intent
     */
    public static Intent createIntent(Context ctx,
                                      Class<? extends AbstractPhoneListScreen> cls,
                                      int layoutId, TabDescriptor tabDescriptor) {
        // onCreate throws IllegalStateException if layoutId is 0 or tabDescriptor is null, so both
        // extras must be set here.
        Intent intent = new Intent(ctx, cls);
        intent.putExtra(KEY_LAYOUT_RES_ID, layoutId);
        intent.putExtra(KEY_TAB_DESCRIPTOR, tabDescriptor);

        return intent;
    }

    protected SearchParameters<?> getSearchParameters()
    {
        // Assumes the current tab's activity is a PhoneChannelList, which createLayout arranges
        // for every tab.
        return ((PhoneChannelList) getCurrentActivity()).getSearchParameters();
    }

    protected boolean needsLogin()
    {
        // Subclasses return true to have the screen finish when a status other than logged in
        // arrives.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int layoutResourceId = 0;

        Bundle extras = getIntent().getExtras();
        application = (VelbedexApp) getApplication();

        if (extras != null)
        {
            Serializable tdObj = extras.getSerializable(KEY_TAB_DESCRIPTOR);
            // Any extra that is not a TabDescriptor is treated as missing.
            tabDescriptor = (tdObj instanceof TabDescriptor) ? (TabDescriptor) tdObj : null;
            layoutResourceId = extras.getInt(KEY_LAYOUT_RES_ID);
        }

        if (tabDescriptor == null || layoutResourceId == 0)
        {
            throw new IllegalStateException("Layout parameters are missing!");
        }

        // The content view must be set before createLayout, which looks up the tab host and
        // buttons in it.
        setContentView(layoutResourceId);

        createLayout();
        // Draws the initial tab explicitly, because the tab change listener is registered only
        // after the initial selection.
        updateUI(getTabHost().getCurrentTab());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Resyncs the visible tab every time the screen returns, reloading its list if the
        // parameters or login state changed while it was hidden.
        onChange();
    }

    @Override
    public void onLoginStatusChanged(LoginStatus loginStatus, String id) {

        super.onLoginStatusChanged(loginStatus, id);
        this.loginStatus = loginStatus;

        boolean isLoggedIn = loginStatus == LoginStatus.LoggedIn;

        // A screen that needs login closes on any status other than LoggedIn, including Unknown.
        if (!isLoggedIn && needsLogin())
        {
            finish();
        }
        else
        {
            int tabIndex = getTabHost().getCurrentTab();
            // Check if active list is related with login flags
            if (tabDescriptor.getLoginSensitivity(tabIndex) )
            {

                // Login/Logout changed, need to reload list to get updated login data
                if (lastLoginState.get(tabIndex) != isLoggedIn)
                {
                    ((PhoneChannelList) getCurrentActivity()).reloadData();
                }
            }

            // Recorded for the current tab whether or not it is login sensitive; other tabs keep
            // their old state until onChange reaches them.
            lastLoginState.set(tabIndex, isLoggedIn);
        }
    }

    /**
     * Creates a view for indicating a specific tab.
     * The view has a background image and a centralized caption.
     *
     */
    public static class VelbedexTabIndicator extends LinearLayout {
        public VelbedexTabIndicator(Context context, String caption) {
            super(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates the tab_indicator layout directly into this LinearLayout, so the indicator
            // itself is the layout's root container.
            View tabRoot = inflater.inflate(R.layout.tab_indicator, this);

            // initialize caption for the tab
            TextView captionControl = (TextView) tabRoot
                    .findViewById(R.id.tab_label);
            captionControl.setText(caption);
        }
    }

    protected void createLayout()
    {

        TabHost tabHost = getTabHost();
        tabHost.getTabWidget().setDividerDrawable(R.drawable.tabindicator_separator);

        tabCount = tabDescriptor.getCount();

        // Every tab starts from the session's login state at creation time, the baseline that
        // updateData and onLoginStatusChanged later compare against.
        lastLoginState = new ArrayList<Boolean>();

        // Initialize the tabs
        boolean isLoggedIn = application.getSession().getLoginStatus() == LoginStatus.LoggedIn;
        for (int i = 0; i < tabCount; ++i)
        {
            // Copy filter, category, search from the first.
            SearchParameters<?> params = tabDescriptor.getSearchParameters(i);
            // Tab 0 is the source of the shared category, filter and search text; later tabs have
            // theirs overwritten in the descriptor's own SearchParameters objects before their
            // intents are built.
            if (i == 0)
            {
                category = params.category;
                filter = params.filter;
                //Use the search tag for all others
                if(Strings.isNullOrEmpty(searchTag))
                {
                    // A search tag already set on this screen takes precedence over the first
                    // tab's search text.
                    searchTag = params.searchText;
                }
            }
            else
            {
                params.category = category;
                params.filter = filter;
                params.searchText = searchTag;
            }

            Intent intent = PhoneChannelList.createIntent(this, tabDescriptor.getSearchParameters(i),
                    tabDescriptor.getStartFlag(i),
                    tabDescriptor.getFeaturedSectionSize());

            // Initialize a TabSpec for each tab and add it to the TabHost
            TabHost.TabSpec spec = tabHost.newTabSpec(Integer.toString(i));
            View indicator = new VelbedexTabIndicator(this, tabDescriptor.getCaption(i));
            spec.setIndicator(indicator);
            spec.setContent(intent);
            tabHost.addTab(spec);

            lastLoginState.add(isLoggedIn);
        }

        // Set selected tab before registering the tab change listener
        tabIndex = tabDescriptor.getSelectedTab();
        tabHost.setCurrentTab(tabIndex);
        // Registered after setCurrentTab so the initial selection does not trigger onChange;
        // onResume performs the first sync.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId)
            {
                onChange();
            }
        });

        ImageButton refreshBtn = (ImageButton) this
                .findViewById(R.id.btn_refresh);
        // Reloads whichever tab is current at click time.
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PhoneChannelList) getCurrentActivity()).reloadData();
            }
        });

        ImageButton broadcastBtn = (ImageButton) this
                .findViewById(R.id.btn_broadcast);
        broadcastBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(BroadcastScreen.createIntent(AbstractPhoneListScreen.this));
            }
        });

        ImageButton broadcastBtnDisabled = (ImageButton) this
                .findViewById(R.id.btn_broadcast_disabled);
        broadcastBtnDisabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.displayToast(getApplicationContext(), R.string.no_supported_camera_available );
            }
        });

        // Exactly one of the two broadcast buttons is visible: the enabled one opens
        // BroadcastScreen, and the disabled one only shows a toast.
        boolean isCamAvail = HWDep.isCameraUsable(this);
        if (isCamAvail)
        {
            broadcastBtn.setVisibility(View.VISIBLE);
            broadcastBtnDisabled.setVisibility(View.GONE);
        }
        else
        {
            broadcastBtn.setVisibility(View.GONE);
            broadcastBtnDisabled.setVisibility(View.VISIBLE);
        }
    }


    protected void onChange()
    {
        // loginStatus is the last status from onLoginStatusChanged, not a fresh session read.
        // Example: a login-sensitive tab created while the session was logged in, with no callback
        // yet, sees Unknown here. updateData then finds a mismatch and records false, and a reload
        // follows.
        boolean isLoggedIn = loginStatus == LoginStatus.LoggedIn;
        tabIndex = getTabHost().getCurrentTab();

        if (updateData(tabIndex, isLoggedIn))
        {
            ((PhoneChannelList) getCurrentActivity()).reloadData();
        }

        // updateUI runs whether or not the list reloaded.
        updateUI(tabIndex);

    }

    protected boolean updateData(int tabIndex, boolean isLoggedIn)
    {
        boolean ret = false;
        // Reads and mutates the current tab's PhoneChannelList parameters, so tabIndex should be
        // the current tab for its login entry to match them.
        SearchParameters<?> params = getSearchParameters();
        // Some data changed, refresh list
        if ((tabDescriptor.getLoginSensitivity(tabIndex) && lastLoginState
                .get(tabIndex) ^ isLoggedIn)
                || params.category != category
                || params.filter != filter
                || params.searchText != searchTag)
        {
            // Any change (a login mismatch on a login-sensitive tab, or a differing category,
            // filter or search text) copies the shared values into this tab's parameters and
            // records the login state; the caller then reloads.
            lastLoginState.set(tabIndex, isLoggedIn);

            // Set all lists with related data to keep them up to date
            params.category = category;
            params.filter = filter;
            params.searchText = searchTag;
            ret = true;
        }

        return ret;
    }
    /**
     * Updates the UI for the given tab.
     */
    protected abstract void updateUI(int tabIndex);

    @Override
    protected boolean isLoginMenuEnabled()
    {
        return true;
    }

    @Override
    public InstanceState getActivityState() {
        // No instance state is captured for this screen, and setActivityState ignores its argument
        // accordingly.
        return null;
    }

    @Override
    public void setActivityState(InstanceState state) {
    }

    protected class AbstractListScreenActivityState extends InstanceState {


    }
}
