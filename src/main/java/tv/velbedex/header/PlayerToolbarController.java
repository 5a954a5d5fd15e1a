/*
 * Adds a closed-caption item to the shared toolbar behaviour by inflating the player menu after
 * the base setup. The item starts hidden. Clicks go to the base class first, and only items it
 * leaves unhandled are checked for the caption id.
 */
package tv.velbedex.header;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import tv.velbedex.velbedex.R;

public class PlayerToolbarController extends ToolbarController {

    private final MenuItem ccMenu;

    public PlayerToolbarController(Activity activity, Toolbar toolbar, ToolbarListener listener) {
        super(activity, toolbar, listener);
        toolbar.inflateMenu(R.menu.player_toolbar_menu);
        ccMenu = toolbar.getMenu().findItem(R.id.menu_cc);
        // The caption item stays hidden until showCCButton is called.
        hideCCButton();
    }

    @Override public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = super.onMenuItemClick(menuItem);

        // Chat clicks are consumed by the base class, so only other items reach the caption check.
        if (!handled) {
            if (menuItem.getItemId() == R.id.menu_cc) {
                listener.onToolbarCC();
                return true;
            }
        }

        return handled;
    }

    public void showCCButton() {
        ccMenu.setVisible(true);
    }

    public void hideCCButton() {
        ccMenu.setVisible(false);
    }
}
