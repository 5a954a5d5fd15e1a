package tv.velbedex.velbedex;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import java.util.EnumSet;

import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.OnLoginStatusChangedListener;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.utils.Search;

/**
 * Base of the tablet screens. Screens with the search item get a search view in the action bar,
 * with the recent searches as suggestions; a query opens the search screen. Login changes reach
 * the screens as onLoginStatusChanged.
 */
public abstract class TabletVelbedexActivity extends VelbedexActivity implements OnLoginStatusChangedListener,
        LoginState.LoginStateListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        SearchView.OnCloseListener {

    private SearchView searchView;

    public TabletVelbedexActivity(boolean authRequired, boolean isBroadcasterActivity, boolean isBrandedApp) {
        super(authRequired, isBroadcasterActivity, isBrandedApp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null && searchItem.isVisible()) {
            searchView = new SearchView(this);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
            searchView.setOnSuggestionListener(this);
            searchView.setOnCloseListener(this);
            MenuItemCompat.setActionView(searchItem, searchView);
            MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return result;
    }

    /**
     * The action bar's search view; null on screens without the search item.
     */
    public SearchView getSearchView() {
        return searchView;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        handleSearchQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * A chosen recent search is submitted as the query.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
            searchView.setQuery(query, true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onClose() {
        handleSearchViewOnClose();
        return false;
    }

    /**
     * Called when the search view closes.
     */
    protected void handleSearchViewOnClose() {
    }

    /**
     * Opens the search screen for all kinds of content.
     */
    protected void handleSearchQuery(String queryString) {
        startActivity(getVelbedexApplication().getActivityDispatchTable()
                .selectSearchScreen(queryString, EnumSet.allOf(Search.ContentToSearch.class)));
    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn, RemoteUser user) {
        onLoginStatusChanged(isLoggedIn ? LoginStatus.LoggedIn : LoginStatus.NotLoggedIn,
                isLoggedIn ? user.sessionId : null);
    }

    /**
     * The menu depends on the login, so it is built again.
     */
    @Override
    public void onLoginStatusChanged(LoginStatus loginStatus, String sessionId) {
        supportInvalidateOptionsMenu();
    }
}
