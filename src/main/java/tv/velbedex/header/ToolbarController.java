/*
 * Sets up a toolbar with the theme's up indicator, up navigation, and menu-click routing to a
 * listener. The chat item is looked up once here, and enableChat or disableChat later switch its
 * visibility.
 */
package tv.velbedex.header;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import tv.velbedex.velbedex.R;

public class ToolbarController implements Toolbar.OnMenuItemClickListener {

    private final Activity activity;
    protected ToolbarListener listener;
    private MenuItem chatMenuItem;

    public ToolbarController(Activity activity, Toolbar toolbar, ToolbarListener listener) {
        this.activity = activity;
        this.listener = listener;

        TypedValue value = new TypedValue();
        // Resolves the theme attribute, following references, to the drawable resource id used as
        // the navigation icon.
        toolbar.getContext().getTheme().resolveAttribute(R.attr.homeAsUpIndicator, value, true);
        toolbar.setNavigationIcon(value.resourceId);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                navigateUp();
            }
        });

        toolbar.setOnMenuItemClickListener(this);

        // findItem returns null when no item with this id is in the toolbar menu at construction
        // time.
        chatMenuItem = toolbar.getMenu().findItem(R.id.open_chat);
    }

    @Override public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.open_chat) {
            if (listener != null) {
                listener.onChatButtonPressed();
            }

            // The chat click counts as handled even without a listener, so subclasses do not
            // process it again.
            return true;
        } else {
            return false;
        }
    }

    public void enableChat() {
        chatMenuItem.setVisible(true);
    }

    public void disableChat() {
        chatMenuItem.setVisible(false);
    }

    void navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing parent instance is brought forward and the
        // activities above it are cleared. This activity is then finished.
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
        activity.finish();
    }


    public interface ToolbarListener {
        public void onChatButtonPressed();
        public void onToolbarCC();
    }
}
