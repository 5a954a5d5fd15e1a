/*
 * Abstract tab activity that adds login and logout options to the menu and swaps them according to
 * the last reported login status. Subclasses decide through isLoginMenuEnabled whether the menu
 * resource is inflated. onPrepareOptionsMenu then shows exactly one of the two items. Selecting
 * them either starts the PhoneLogin screen or logs the session out.
 */
package tv.velbedex.android;

import android.view.Menu;
import android.view.MenuItem;

import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.OnLoginStatusChangedListener;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.velbedex.R;

public abstract class PhoneTabActivity extends VelbedexTabActivity implements OnLoginStatusChangedListener {

    private static final String TAG = PhoneTabActivity.class.getSimpleName();

    private MenuItem loginItem;
    private MenuItem logoutItem;

    /**
     * Null until the first onLoginStatusChanged call; updateMenuItems treats that as logged out,
     * so the login item shows.
     */
    LoginStatus loginStatus;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (isLoginMenuEnabled())
            getMenuInflater().inflate(R.menu.phone_login, menu);
        // When the menu was not inflated these lookups can return null, and updateMenuItems checks
        // for that before touching the items.
        loginItem = menu.findItem(R.id.menu_login);
        logoutItem = menu.findItem(R.id.menu_logout);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        updateMenuItems();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onLoginStatusChanged(final LoginStatus loginStatus, final String sessionId) {
        this.loginStatus = loginStatus;
    }

    private void updateMenuItems() {
        if (loginItem == null || logoutItem == null)
            return;
        final boolean loggedIn = loginStatus == LoginStatus.LoggedIn;
        loginItem.setVisible(!loggedIn);
        loginItem.setEnabled(!loggedIn);
        logoutItem.setVisible(loggedIn);
        logoutItem.setEnabled(loggedIn);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean res = true;
        final int id = item.getItemId();
        if (id == R.id.menu_login)
            startActivity(PhoneLogin.createIntent(this));
        else if (id == R.id.menu_logout) {
            getSession().logout();
            Utils.displayToast(this, R.string.msg_logout_done);
        } else
            res = super.onOptionsItemSelected(item);
        return res;
    }

    protected abstract boolean isLoginMenuEnabled();
}
