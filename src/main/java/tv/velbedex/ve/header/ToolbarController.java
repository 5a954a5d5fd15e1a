/*
 * Wires a Toolbar to an activity. The theme's homeAsUpIndicator becomes the navigation icon, and
 * tapping it goes up to the parent activity. Tapping the open_chat menu item calls
 * ToolbarListener.onChatButtonPressed. enableChat and disableChat toggle that item's visibility;
 * the item is found in the constructor, so the toolbar menu must hold it by then.
 */
package tv.velbedex.ve.header;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import tv.velbedex.ve.R;

public class ToolbarController {

    private final Activity activity;
    private ToolbarListener listener;
    private MenuItem chatMenuItem;

    public ToolbarController(Activity activity, Toolbar toolbar, ToolbarListener listener) {
        this.activity = activity;
        this.listener = listener;

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = toolbar.getContext().getTheme();
        // With resolveRefs true, a theme reference is followed to its final value, and its
        // resourceId is used as the icon.
        theme.resolveAttribute(R.attr.homeAsUpIndicator, typedValue, true);
        toolbar.setNavigationIcon(typedValue.resourceId);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUp();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A chat click is consumed (true) even with no listener. Any other item returns
                // false, leaving it unhandled here.
                if (item.getItemId() == R.id.open_chat) {
                    if (ToolbarController.this.listener != null) {
                        ToolbarController.this.listener.onChatButtonPressed();
                    }
                    return true;
                }
                return false;
            }
        });

        chatMenuItem = toolbar.getMenu().findItem(R.id.open_chat);
    }

    public void enableChat() {
        chatMenuItem.setVisible(true);
    }

    public void disableChat() {
        chatMenuItem.setVisible(false);
    }

    void navigateUp() {
        // The activity needs a declared parent; otherwise getParentActivityIntent returns null.
        // CLEAR_TOP brings an existing parent instance forward by removing the activities above
        // it, and finish() closes this one.
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
        activity.finish();
    }

    public interface ToolbarListener {
        void onChatButtonPressed();
    }
}
