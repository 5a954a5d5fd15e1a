package tv.velbedex.velbedex;

import android.view.Menu;
import android.view.MenuItem;

import tv.velbedex.android.Utils;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.loginmodule.activities.PhoneLogin;

/**
 * Base of the phone screens. Screens that enable the login menu show login or logout in their
 * menu, depending on whether a user is logged in.
 */
public abstract class PhoneVelbedexActivity extends VelbedexActivity {

    private MenuItem loginItem;
    private MenuItem logoutItem;

    public PhoneVelbedexActivity() {
        super();
    }

    public PhoneVelbedexActivity(boolean authRequired) {
        super(authRequired);
    }

    public PhoneVelbedexActivity(boolean authRequired, boolean isBroadcasterActivity, boolean isBrandedApp,
                                 boolean activityAllowedOnFloatingService) {
        super(authRequired, isBroadcasterActivity, isBrandedApp, activityAllowedOnFloatingService);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        if (isLoginMenuEnabled()) {
            getMenuInflater().inflate(R.menu.phone_login, menu);
            loginItem = menu.findItem(R.id.menu_login);
            logoutItem = menu.findItem(R.id.menu_logout);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The items stay null unless the login menu is enabled.
        if (loginItem != null && logoutItem != null) {
            final boolean loggedIn = DI.getComponent().loginState().isLoggedIn();
            loginItem.setVisible(!loggedIn);
            logoutItem.setVisible(loggedIn);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (loginItem != null && id == R.id.menu_login) {
            startActivity(PhoneLogin.createIntent(this));
            return true;
        } else if (logoutItem != null && id == R.id.menu_logout) {
            getSession().logout();
            Utils.displayToast(this, R.string.msg_logout_done);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Whether the menu offers login and logout on this screen.
     */
    protected abstract boolean isLoginMenuEnabled();
}
